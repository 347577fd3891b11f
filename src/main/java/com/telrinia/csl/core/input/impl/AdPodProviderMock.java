/*
 * Implements AdPodProvider over XML files that XStream reads and writes as lists of Test.
 * getActiveTestsForOptimization reads the list from the file named by one CSLFactory property.
 * updateTest upserts a single test into the file named by another property, rewriting that whole
 * file. updateRecipeWeightToRecommendedWeight(Test) changes weights in memory and then persists
 * through updateTest. Every other method of the interface returns null or does nothing. Both file
 * names are looked up on each call, so a changed property takes effect at the next call.
 */
package com.telrinia.csl.core.input.impl;

import com.thoughtworks.xstream.XStream;
import com.telrinia.cma.CMAConfigurationException;
import com.telrinia.cma.InvalidAdPodException;
import com.telrinia.cma.InvalidRecipeException;
import com.telrinia.cma.InvalidTestException;
import com.telrinia.cma.RepositoryException;
import com.telrinia.cma.domain.AdPod;
import com.telrinia.cma.domain.AdPodExternalVariableMapping;
import com.telrinia.cma.domain.Campaign;
import com.telrinia.cma.domain.ExternalTargetingVariable;
import com.telrinia.cma.domain.GeoAdPodMapping;
import com.telrinia.cma.domain.Location;
import com.telrinia.cma.domain.Recipe;
import com.telrinia.cma.domain.RecipeTSpecInfo;
import com.telrinia.cma.domain.Test;
import com.telrinia.cma.domain.TestRecipeMapping;
import com.telrinia.cma.domain.UIProperty;
import com.telrinia.cma.persistence.xml.CampaignXMLDateConverter;
import com.telrinia.cma.service.AdPodDAO;
import com.telrinia.cma.service.AdPodProvider;
import com.telrinia.cma.service.TestDAO;
import com.telrinia.cma.util.AdPodCondition;
import com.telrinia.cma.util.LocationCondition;
import com.telrinia.cma.util.RecipeCondition;
import com.telrinia.cma.util.TestCondition;
import com.telrinia.cma.util.UIPropertyCondition;
import com.telrinia.csl.CSLFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdPodProviderMock implements AdPodProvider
{

    /**
     * Reads the test list from the file named by the com.telrinia.csl.test.input property. An empty
     * file yields an empty list. A missing file, unreadable file or bad XML becomes a
     * RepositoryException that names the file but drops the cause.
     */
    public List<Test> getActiveTestsForOptimization() throws RepositoryException 
    {
        // The property is read on every call. If it is unset, fileName is null, opening the stream
        // fails, and the catch below reports it.
        String fileName = CSLFactory.getInstance().getProperty("com.telrinia.csl.test.input");
        XStream xstream = new XStream();
        // Both file methods set up XStream the same way, with the annotations on Test and the same
        // converter, so the list updateTest writes has the layout read here.
        xstream.processAnnotations(Test.class);
        xstream.registerConverter(new CampaignXMLDateConverter());


        try
        {
            FileInputStream fstream = new FileInputStream(fileName);
            // Get the object of DataInputStream
            DataInputStream in = new DataInputStream(fstream);
            // No charset is given, so bytes are decoded with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(in));


            String strLine;
            StringBuilder sb = new StringBuilder();
            // readLine strips line terminators and the lines are joined with no separator, so text
            // that spans lines in the file loses its line breaks.
            while ((strLine = br.readLine()) != null)  
            {
                sb.append(strLine);
            }
            in.close();
            String xml = sb.toString();
            if(xml == null || "".equals(xml))
                return new ArrayList<Test>();
            // The cast is unchecked. XML whose root is not a list throws ClassCastException, which
            // the catch turns into RepositoryException like any other failure.
            List<Test> tests = (List<Test>)xstream.fromXML(sb.toString());
            return tests;
        }
        catch (Exception e)
        {
            throw new RepositoryException("error opening/reading input file: "+fileName);
        }
    }

    /**
     * Upserts one test into the file named by com.telrinia.csl.test.output: reads the stored list,
     * drops entries with the same id, appends the test and rewrites the whole file. The deep flag
     * is not used.
     */
    public void updateTest(Test test, boolean deep) throws InvalidTestException, RepositoryException
    {
        // Writes use a different property than the one getActiveTestsForOptimization reads, so an
        // updated test shows up there only if both properties name the same file.
        String fileName = CSLFactory.getInstance().getProperty("com.telrinia.csl.test.output");
        XStream xstream = new XStream();
        xstream.processAnnotations(Test.class);
        xstream.registerConverter(new CampaignXMLDateConverter());


        try
        {
            List<Test> tests = null;
            File f = new File(fileName);
            // A missing file is created empty and tests stays null, so the saved list holds only
            // the new test.
            if(!f.exists())
            {
                f.createNewFile();
            }
            else
            {
                FileInputStream fstream = new FileInputStream(fileName);
                // Get the object of DataInputStream
                DataInputStream in = new DataInputStream(fstream);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));


                String strLine;
                StringBuilder sb = new StringBuilder();
                while ((strLine = br.readLine()) != null)  
                {
                    sb.append(strLine);
                }
                in.close();
                // Content that does not parse counts as an empty list, and the rewrite below then
                // replaces it with just the new test.
                try
                {
                    tests = (List<Test>)xstream.fromXML(sb.toString());
                }
                catch(Exception e)
                {
                    tests = new ArrayList<Test>();
                }
            }
            // Covers the newly created file, where nothing was read.
            if(tests == null)
                tests = new ArrayList<Test>();
            ArrayList<Test> retTests = new ArrayList<Test>();
            for(Test t: tests)
            {
                // Every stored test with the same id is dropped, duplicates included. For stored
                // ids 1, 2, 1 and a test with id 1, the list becomes 2 followed by the new test.
                if(t.getId() != test.getId())
                    retTests.add(t);
            }
            // Appending moves an updated test to the end of the list rather than keeping its old
            // position.
            retTests.add(test);
            StringBuilder sb2 = new StringBuilder();
            sb2.append(xstream.toXML(retTests));

            // FileOutputStream truncates the file, so the whole list is written again from the
            // start.
            FileOutputStream fostream = new FileOutputStream(fileName);
            DataOutputStream out = new DataOutputStream(fostream);
            // Encoded with the platform default charset, which matches the reader in
            // getActiveTestsForOptimization only when both run with the same default.
            BufferedWriter bw= new BufferedWriter (new OutputStreamWriter (out));
            bw.write(sb2.toString());
            bw.close();
            return;
        }
        catch (Exception e)
        {
            // Every failure, including one from creating the file, is wrapped with only its
            // message kept.
            throw new RepositoryException("error opening/reading input file: "+e.getMessage());
        }
    }

    /**
     * Only autopilot tests change: each recipe mapping's current weight takes its recommended
     * weight, and the test is then saved through updateTest. A non-autopilot test is neither
     * changed nor written, while an autopilot test with no mappings is still saved.
     */
    public void updateRecipeWeightToRecommendedWeight(Test test) throws RepositoryException {
        if(test.isAutoPilot())
        {
            if(test.getTestRecipeMappings() != null)
            {
                for(TestRecipeMapping recipe : test.getTestRecipeMappings())
                {
                             recipe.setCurrentWeight(recipe.getRecommendedWeight());
                }
            }
            updateTest(test, true);
        }

    }



    /**
     * From here to the end of the class, each method returns null or returns without doing
     * anything, so callers get no data, no change and no exception.
     */
    public AdPodDAO getAdPodDAO() { return null; }

    public TestDAO getTestDAO() { return null; }

    public AdPod getAdPod(int adPodId, boolean deep) throws RepositoryException { return null; }

    public Iterator<AdPod> getAdPodsIterator(AdPodCondition condition) throws RepositoryException { return null; }

    public List<AdPod> getAdPods(AdPodCondition condition) throws RepositoryException { return null; }

    public List<AdPod> getAdPods(AdPodCondition condition, boolean deep) throws RepositoryException { return null; }

    public void createAdPod(AdPod adPod, boolean deep) throws RepositoryException, InvalidAdPodException { return; }

    public void updateAdPod(AdPod adPod, boolean deep) throws RepositoryException, InvalidAdPodException { return; }

    public void deleteAdPod(int adPodId) throws RepositoryException, CMAConfigurationException { return; }

    public void deleteAdPod(int adPodId, boolean deep) throws RepositoryException, CMAConfigurationException { return; }

    public void createGeoAdPodMapping(GeoAdPodMapping geoAdPodMapping) throws RepositoryException { return; }

    public void createGeoAdPodMappings(List<GeoAdPodMapping> geoAdPodMappings) throws RepositoryException { return; }

    public GeoAdPodMapping getGeoAdPodMapping(String type, int adPodId) throws RepositoryException { return null; }

    public List<GeoAdPodMapping> getGeoAdPodMappings(int adPodId) throws RepositoryException { return null; }

    public void deleteGeoAdPodMapping(String type, int adPodId) throws RepositoryException { return; }

    public void deleteAllGeoAdPodMappings(int adPodId) throws RepositoryException { return; }

    public List<Recipe> getRecipesForAdPod(int adPodId) throws RepositoryException { return null; }

    public AdPod getClone(AdPod adpod, boolean cloneTests) throws RepositoryException, CMAConfigurationException { return null; }

    public AdPod getClone(int adPodId, boolean cloneTests) throws RepositoryException, CMAConfigurationException { return null; }

    public AdPod getCompleteDetailsForAdPodExport(int adpodId) throws RepositoryException, CMAConfigurationException { return null; }

    public AdPod getCompleteDetailsForAdPod(int adpodId) throws RepositoryException, CMAConfigurationException { return null; }

    public AdPod getAdpodWithTestRecipeMappings(int adpodId) throws RepositoryException, CMAConfigurationException { return null; }

    public void deleteUrlAdPodMappingsForAdPod(int adPodId) throws RepositoryException { return; }

    public AdPod updateAdPodWithTargetingInfo(AdPod adpod) throws RepositoryException, CMAConfigurationException { return null; }

    public AdPod createAdPodWithTargetingInfo(AdPod adpod) throws RepositoryException, CMAConfigurationException { return null; }

    public List<Location> getLocationsForAdPod(int adPodId) throws RepositoryException { return null; }

    public List<Location> getLocationsForAdPod(LocationCondition condition) throws RepositoryException { return null; }

    public List<AdPodExternalVariableMapping> getMappedTargetingVariablesForAdPod(int adPodId) throws RepositoryException { return null; }

    public List<ExternalTargetingVariable> getAllExternalTargetingVariables() throws RepositoryException { return null; }

    /**
     * createTest does not write to any file; in this class only updateTest adds tests to the
     * output file.
     */
    public void createTest(Test test, boolean deep) throws RepositoryException, CMAConfigurationException, InvalidTestException { return; }

    public Test getTest(String name, boolean deep) throws RepositoryException { return null; }

    /**
     * Returns null even for a test that updateTest has stored.
     */
    public Test getTest(int testId, boolean deep) throws RepositoryException { return null; }

    public List<Test> getTests(TestCondition condition, boolean deep) throws RepositoryException { return null; }

    public Iterator<Test> getTestsIterator(TestCondition condition) throws RepositoryException { return null; }

    public void deleteTest(int id) throws RepositoryException { return; }

    public void deleteTest(String name) throws RepositoryException { return; }

    public Test getDefaultRecipeForAdPod(TestCondition condition) throws RepositoryException { return null; }

    public AdPod getAdPodForTest(int testId) throws RepositoryException { return null; }

    public Campaign getCampaignForTest(int testId) throws RepositoryException { return null; }

    public Test getClone(Test test) throws RepositoryException { return null; }

    /**
     * Unlike the single-test overload above, this list overload neither copies weights nor writes
     * anything.
     */
    public void updateRecipeWeightToRecommendedWeight(List<Test> testList) throws RepositoryException { return; }

    public List<Recipe> getTestUnmappedRecipesForAdPod(int adPodId) throws RepositoryException { return null; }

    public void createRecipe(Recipe recipe, boolean deep) throws RepositoryException, InvalidRecipeException { return; }

    public void updateRecipe(Recipe recipe, boolean deep) throws InvalidRecipeException, RepositoryException { return; }

    public Recipe getRecipe(String name, boolean deep) throws RepositoryException { return null; }

    public Recipe getRecipe(int recipeId, boolean deep) throws RepositoryException { return null; }

    public List<Recipe> getRecipes(RecipeCondition condition, boolean deep) throws RepositoryException { return null; }

    public Iterator<Recipe> getRecipesIterator(RecipeCondition condition) throws RepositoryException { return null; }

    public void deleteRecipe(int id) throws RepositoryException { return; }

    public void deleteRecipe(String name) throws RepositoryException { return; }

    public void deleteAllRecipesForTestId(int testId) throws RepositoryException { return; }

    public Recipe getClone(Recipe recipe, int clonedAdPodId) throws RepositoryException { return null; }

    public Recipe getClone(Recipe recipe) throws RepositoryException { return null; }

    public List<RecipeTSpecInfo> getRecipeTSpecInfoMappings(int recipeId) throws RepositoryException { return null; }

    public List<UIProperty> getPropertiesForRecipe(UIPropertyCondition condition) throws RepositoryException { return null; }
}
