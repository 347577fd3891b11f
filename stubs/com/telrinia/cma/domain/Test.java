// Stand-in for the campaign management application (the host program that calls CSL's optimizer): called members only.
package com.telrinia.cma.domain;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;
import java.util.List;

/**
 * An A/B test of an ad pod's recipes, as the campaign management application keeps it and XStream
 * reads and writes it.
 */
@XStreamAlias("test")
public class Test {
    private int id;
    private String name;
    private String campaignName;
    private String adpodName;
    private boolean autoPilot;
    private Date startDate;
    private Date endDate;
    /** days of report data the optimizer looks at */
    private int lookBackWindow;
    /** in percent, e.g. 95 */
    private int confidenceLevel;
    /** days over which a losing recipe falls to the minimum allocation */
    private int optimizationMode;
    /** in percent of the total weight */
    private int minRecipeAllocation;
    private int maxRecipeAllocation;
    /** weights of the measures that count as an event */
    private int ctrMetric;
    private int erMetric;
    private int ctcMetric;
    private int vtcMetric;
    private String summary;
    private List<TestRecipeMapping> testRecipeMappings;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public String getAdpodName() {
        return adpodName;
    }

    public boolean isAutoPilot() {
        return autoPilot;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getLookBackWindow() {
        return lookBackWindow;
    }

    public int getConfidenceLevel() {
        return confidenceLevel;
    }

    public int getOptimizationMode() {
        return optimizationMode;
    }

    public int getMinRecipeAllocation() {
        return minRecipeAllocation;
    }

    public int getMaxRecipeAllocation() {
        return maxRecipeAllocation;
    }

    public int getCtrMetric() {
        return ctrMetric;
    }

    public int getErMetric() {
        return erMetric;
    }

    public int getCtcMetric() {
        return ctcMetric;
    }

    public int getVtcMetric() {
        return vtcMetric;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public List<TestRecipeMapping> getTestRecipeMappings() {
        return testRecipeMappings;
    }
}
