package com.telrinia.csl.domain;

/**
 * Notes gathered while a test is analyzed; handed from StatsAnalyzerImpl to the SampleDataProvider.
 */
public class StatsAnalysisSummary {
}
