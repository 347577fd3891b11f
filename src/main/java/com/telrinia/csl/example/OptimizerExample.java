package com.telrinia.csl.example;

import com.telrinia.csl.CSLFactory;

/**
 * Does the part of CSL's caller, the campaign management application: asks the factory for the
 * recipe optimizer and optimizes the active tests.
 */
public class OptimizerExample {
    public static void main(String[] args) throws Exception {
        CSLFactory.getInstance().getRecipeOptimizer().optimize();
    }
}
