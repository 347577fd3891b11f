package com.telrinia.csl.domain;

/**
 * Summary of one analysis, handed by StatsAnalyzerImpl to the SampleDataProvider; it holds nothing yet.
 */
public class StatsAnalysisSummary {
}
