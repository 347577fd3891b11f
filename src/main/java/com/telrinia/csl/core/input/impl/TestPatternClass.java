/*
 * Prints whether a sample report file name matches a pattern in which each dot matches any
 * character.
 */
package com.telrinia.csl.core.input.impl;

public class TestPatternClass {
    public static void main(String[] args) {
        System.out.println("campaignPerformance-2008-12-10.txt".matches("campaignPerformance.2008-12-10.txt"));
    }
}
