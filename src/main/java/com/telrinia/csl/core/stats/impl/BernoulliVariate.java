/*
 * Draws values that are 1 with chance p and 0 otherwise, with mean p and variance p(1−p), where p
 * is read from the constructor's name/value arguments.
 */
package com.telrinia.csl.core.stats.impl;

import java.util.Random;

import org.apache.log4j.Logger;

public class BernoulliVariate extends Variate {
    static private Logger log = Logger.getLogger(BernoulliVariate.class);

    private double p;

    public BernoulliVariate(Object... _params) {
        super(_params);

        methods = new Method[]{
                new Method() {
                    {
                        name = "first principles";
                        pF = new FeatL(Feature.exact);
                        nF = new FeatL(Feature.closedForm);
                    }

                    public Number sample(Random r) {
                        try {
                            // A uniform float in [0,1) at or below p gives 1; with p = 0.25, about
                            // a quarter of the draws are 1.
                            return (r.nextFloat() <= p) ? 1 : 0;
                        } catch (Exception e) {
                            log.fatal(e);
                            return null;
                        }
                    }
                },
        };

        // Set after methods is built, but sample reads the field only when it is called, so it
        // sees this value.
        p = getDblP(ParamName.p);
    }

    public Number populationMu() {
        return p;
    }

    public Number populationSigma2() {
        return p * (1 - p);
    }
}
