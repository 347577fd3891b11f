/*
 * Supplies campaign performance rows as an iterator and reports load failures as CSLException.
 */
package com.telrinia.csl.core.input;

import com.telrinia.csl.CSLException;
import com.telrinia.csl.domain.CampaignReportData;

import java.util.Iterator;

public interface CPRDataProvider {
    public Iterator<CampaignReportData> loadCampaignPerfData() throws CSLException;
}
