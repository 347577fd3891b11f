package com.telrinia.csl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telrinia.csl.core.dao.impl.CampaignReportDataDAOImpl;
import com.telrinia.csl.core.input.impl.AdPodProviderMock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

public class CSLFactoryTest {

    @Test
    public void getInstanceBuildsTheNamedFactoryAndItsProviders() {
        CSLFactory factory = CSLFactory.getInstance();
        assertTrue(factory instanceof CSLFactoryImpl);
        assertTrue(factory.getAdPodProvider() instanceof AdPodProviderMock);
        assertTrue(factory.getCampaignReportDataDAOImpl() instanceof CampaignReportDataDAOImpl);
        assertNotNull(factory.getRecipeOptimizer());
        assertNotNull(factory.getStatsAnalyzermpl());
        assertNotNull(factory.getSampleDataProvider());
        assertNotNull(factory.getRecipeWeightDistributor());
    }

    @Test
    public void aFactoryClassThatDoesNotExistIsAConfigurationError() {
        CSLFactory.terminate();
        Properties props = new Properties();
        props.setProperty("csl.factory.impl", "com.telrinia.csl.NoSuchFactory");
        try {
            CSLFactory.getInstance(props);
            fail("no factory class");
        } catch (CSLConfigurationException e) {
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        } finally {
            CSLFactory.terminate();
        }
        assertTrue(CSLFactory.getInstance() instanceof CSLFactoryImpl);
    }

    @Test
    public void messagesFillInTheirArguments() {
        assertEquals("Recipe r1 has 4 impressions, fewer than 10.", MessageHelper.getMessage(
                MessageHelper.SIGTESTER_INSUFFICIENTIMPS, new ArrayList<Object>(Arrays.asList("r1", "4", "10"))));
    }
}
