/*
 * Checks the singleton factory: which implementation and providers the default configuration
 * builds, that a factory class that cannot be loaded fails with a configuration error and leaves
 * no instance behind, and that a second caller of getInstance blocks until the first has finished
 * initialize. Tests that swap the factory call terminate first, so the next getInstance builds
 * anew. The gated test terminates again at its end, so later tests get the default factory. The
 * last test checks that message templates fill in their positional arguments.
 */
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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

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
        // terminate drops the shared instance; without it getInstance(props) would return the
        // factory already built and never try to load the named class.
        CSLFactory.terminate();
        Properties props = new Properties();
        props.setProperty("csl.factory.impl", "com.telrinia.csl.NoSuchFactory");
        try {
            CSLFactory.getInstance(props);
            fail("no factory class");
        } catch (CSLConfigurationException e) {
            // The expected cause is the loader's ClassNotFoundException, so the error must come
            // from loading the class, not from building it.
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
        // the failed call leaves no factory behind: the next call builds one
        assertTrue(CSLFactory.getInstance() instanceof CSLFactoryImpl);
    }

    /** a factory whose initialize waits until the test lets it go on */
    public static class GatedFactory extends CSLFactoryImpl {
        /**
         * entered tells the test that initialize has started; release holds initialize until the
         * test has seen the second thread block.
         */
        static final CountDownLatch entered = new CountDownLatch(1);
        static final CountDownLatch release = new CountDownLatch(1);
        volatile boolean built;

        @Override
        public synchronized void initialize(Properties properties) {
            entered.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            super.initialize(properties);
            built = true;
        }
    }

    @Test
    public void aSecondCallerWaitsUntilTheFactoryIsBuilt() throws Exception {
        CSLFactory.terminate();
        Properties props = new Properties();
        props.setProperty("csl.factory.impl", GatedFactory.class.getName());
        CompletableFuture<CSLFactory> first = CompletableFuture.supplyAsync(() -> CSLFactory.getInstance(props));
        GatedFactory.entered.await();
        AtomicBoolean builtWhenReturned = new AtomicBoolean();
        // The second thread reads built on the instance it is handed; if getInstance returned
        // before initialize ended, it would read false.
        Thread second = new Thread(() -> builtWhenReturned.set(((GatedFactory) CSLFactory.getInstance()).built));
        second.start();
        // Polls until the second thread is BLOCKED on the factory's lock, or has already ended;
        // releasing before that would let the test pass without proving that the caller waits.
        while (second.isAlive() && second.getState() != Thread.State.BLOCKED) {
            Thread.sleep(1);
        }
        GatedFactory.release.countDown();
        second.join();
        first.get();
        // Drops the gated factory so later tests in this JVM get the default implementation again.
        CSLFactory.terminate();
        assertTrue(builtWhenReturned.get());
    }

    @Test
    public void messagesFillInTheirArguments() {
        // SIGTESTER_INSUFFICIENTIMPS fills its three arguments in order: recipe, impressions, then
        // the minimum.
        assertEquals("Recipe r1 has 4 impressions, fewer than 10.", MessageHelper.getMessage(
                MessageHelper.SIGTESTER_INSUFFICIENTIMPS, new ArrayList<Object>(Arrays.asList("r1", "4", "10"))));
    }
}
