/*
 * Generates normal values with mean mu and standard deviation sigma by the Box–Muller transform,
 * which turns two uniforms into two independent normals. The method keeps the second value and
 * hands it out on the next call, so draws come in pairs from one uniform pair.
 */
package com.telrinia.csl.core.stats.impl;

import java.util.Random;

import org.apache.log4j.Logger;

public class GaussianVariate extends Variate {
    static private Logger log = Logger.getLogger(GaussianVariate.class);

    private double mu;
    private double sigma;

    public GaussianVariate(Object... _params) {
        super(_params);

        methods = new Method[]{
                new Method() {
                    {
                        name = "standard approx";
                        pF = new FeatL(Feature.closedForm);
                        nF = new FeatL(Feature.exact);
                    }

                    // Holds the unused second normal between calls; null means a fresh pair must
                    // be drawn.
                    private Number saved = null;

                    public Number sample(Random r) {
                        try {
                            if (saved != null) {
                                Number tmp = saved;
                                saved = null;
                                return tmp;
                            }

                            double R1 = r.nextDouble();
                            double R2 = r.nextDouble();

                            // Example: R1 = e^-2 (about 0.135) gives A = 2, and R2 = 0.25 gives B
                            // = π/2, so Z1 = 2 and Z2 ≈ 0. With mu 5 and sigma 1, this call
                            // returns 5 and the next one returns 7.
                            double A = Math.sqrt( Math.abs(-2.0 * Math.log(R1)));
                            double B = 2.0 * Math.PI * R2;
                            double Z1 = A * Math.sin(B);
                            double Z2 = A * Math.cos(B);
                            double N1 = mu + sigma * Z1;
                            double N2 = mu + sigma * Z2;

                            saved = N1;
                            return N2;       //First call returns N2, next call the saved N1
                        } catch (Exception e) {
                            System.out.println(e);
                            log.fatal(e);
                            return null;
                        }
                    }
                },
        };

        mu = getDblP(ParamName.mu);
        sigma = getDblP(ParamName.sigma);
    }

    public Number populationMu() {
        return mu;
    }

    public Number populationSigma2() {
        return sigma * sigma;
    }
}
