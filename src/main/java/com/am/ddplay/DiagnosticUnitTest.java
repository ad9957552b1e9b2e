/*
 * Runs self-checks over the bundled cave files and the cave config pages, and reports through
 * Diagnostic and Assert rather than by throwing. testAllCaves pauses briefly, then runs the file
 * test and then the config test. Each test resets the shared file and cave counters, and both call
 * test_BDCFF_File, which builds the preview of every cave and level and checks its size. The
 * config test walks the page tree recursively from the root page, filling four collections that
 * catch repeated pages and actions and that supply the file paths to load. A separate static
 * cursor hands out scripted demo control values one per call.
 */
package com.am.ddplay;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;

/**
 * Counters and collections are reset at the start of each test, so testAllCaves can run again on
 * the same instance.
 */
class DiagnosticUnitTest
{
////////////////////////////////////////////////////////////////////////////////
// Variables  * V * A * R * I * A * B * L * E * S  ( private )
////////////////////////////////////////////////////////////////////////////////

   // Scripted game control input for demo A1, read one step at a time
   //

   private static int m_nDemoA1 = 0;
   private static int[] m_aDemoA1 = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 2, 2, 2, 2,
            2, 2, 2, 2, 8, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 1, 0, 2, 2, 2, 8, 2, 2, 4, 2, 2, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 2, 2, 2, 8, 8, 1, 1, 1, 1, 1, 1, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 2, 4, 1, 1, 1, 1, 1, 1, 1, 8, 8, 8, 8, 1, 1, 1, 4, 4, 4,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 1, 1, 1, 8, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 8, 8, 8, 8, 2, 8, 2, 2, 2, 8, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 8, 2, 2, 2, 2, 2, 2, 8, 2, 2, 2, 2,
            8, 8, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4,
            2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0 };

   /**
    * Files and cave/level combinations visited by test_BDCFF_File; each test resets them and
    * compares them with PlayContext.File totals at the end.
    */
   private int m_nTestedFilesBDCFF = 0;
   private int m_nTestedCavesBDCFF = 0;

   /**
    * Holds 2 paths, the 2 that test_BDCFF_Files expects from PlayContext.File.
    */
   private final String[] m_aFilePath = { // The currently well known BDCFF level pack files for testing
                                          //
                                          "ddplay://" + "Classic/"   + "BD1.bd",
                                          "ddplay://" + "Extra/"     + "Extra1.bd",
                                        };

   /**
    * Page titles already walked, used as a set (key and value are the same title), so a page
    * reached twice is reported and not walked again.
    */
   private TreeMap<String,String> m_aCaveConfigPage;

   /**
    * File paths named by file actions, also used as a set; its sorted keys are the files that
    * test_JSON_Config loads afterwards.
    */
   private TreeMap<String,String> m_aCaveConfigFile;

   /**
    * Every non-null section met on every page, in visiting order; being a list, a section reached
    * twice would be counted twice.
    */
   private ArrayList<CaveConfigHelper.Section> m_aCaveConfigSection;

   /**
    * Action string to action title; a repeated action string fails the Assert check before it is
    * put here.
    */
   private TreeMap<String,String> m_aCaveConfigAction;

////////////////////////////////////////////////////////////////////////////////
// Functions  * F * U * N * C * T * I * O * N * S  ( private )
////////////////////////////////////////////////////////////////////////////////

   private String decorateTitle(String p_sTitle)
   {
   // Wraps a title in single quotes so that empty or space-padded titles stay visible in log
   // lines, e.g. Main becomes 'Main'.
   return String.format("'%s'", p_sTitle);
   }

////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////

   void testAllCaves()
   {
   // An interrupted pause is only logged, and the tests still run.
   try { Thread.sleep(500); } catch (Exception e) { Diagnostic.e("Unexpected Thread.sleep(...) exception"); }

   Diagnostic.i("Tests started...");

   // Both tests share the counters, so each test's totals are logged before the next one resets
   // them.
   test_BDCFF_Files();
   test_JSON_Config();

   Diagnostic.i("All tests completed");
   }

   private void test_BDCFF_Files()
   {
   // Reset here because test_JSON_Config uses the same counters.
   m_nTestedFilesBDCFF = 0;
   m_nTestedCavesBDCFF = 0;

   Diagnostic.i("...");

   // m_aFilePath has 2 entries, so this check and the next must change together when a file is
   // added or removed.
   Assert.Check(PlayContext.File.getCount() == 2);
   Assert.Check(PlayContext.File.getCount() == m_aFilePath.length);

   // Each path adds to m_nTestedFilesBDCFF even when the file is missing, so the check below
   // counts paths tried, not files found.
   for (String sFilePath : m_aFilePath) test_BDCFF_File(sFilePath);

   Diagnostic.i("Total BDCFF files tested: " + m_nTestedFilesBDCFF);

   Assert.Check(PlayContext.File.getCount() == m_nTestedFilesBDCFF);

   Diagnostic.i("Total BDCFF caves tested: " + m_nTestedCavesBDCFF);

   // Each file has 16 caves at 1 or 5 levels. With 2 files, one of them at 5 levels, the accepted
   // totals are 2 × 16 = 32, or 32 + 64 = 96.
   Assert.Check((PlayContext.File.getCount() * 16) + 64 == m_nTestedCavesBDCFF ||
                (PlayContext.File.getCount() * 16)        == m_nTestedCavesBDCFF);
   }

   /**
    * Counts the file, then builds a Cave for every index and level pair and checks that its
    * preview is 640 by 352; with 16 indexes and 5 levels that is 80 caves, and with 1 level it is
    * 16. Errors are logged per cave and the loops go on, so one bad cave does not hide the rest.
    */
   private void test_BDCFF_File(String p_sFilePath)
   {
   // Counted before the existence check, so a missing file still adds to the file total but adds
   // no caves.
   m_nTestedFilesBDCFF++;

   if (!PlayContext.File.hasFile(p_sFilePath))
      {
      Diagnostic.e("File not found: " + p_sFilePath);

      return;
      }

   // This number of caves is supported within one BDCFF file
   final int nCaveIndexCount = PlayContext.File.getFileIndexCount(p_sFilePath);
   Assert.Check(16 == nCaveIndexCount);

   // This number of available sets of caves is supported within one BDCFF file
   final int nCaveLevelCount = PlayContext.File.getFileLevelCount(p_sFilePath);
   Assert.Check(1 == nCaveLevelCount || 5 == nCaveLevelCount);

   for (int nCaveIndex=0; nCaveIndex<nCaveIndexCount; nCaveIndex++)
       {
       for (int nCaveLevel=0; nCaveLevel<nCaveLevelCount; nCaveLevel++)
           {
           m_nTestedCavesBDCFF++;

           final PlayContext.Cave oCaveBDCFF = new PlayContext.Cave(p_sFilePath, p_sFilePath, nCaveIndex, nCaveLevel);

           final Bitmap oBitmapPreview = oCaveBDCFF.getPreviewBitmap();

           // A null preview and a wrong size are logged as separate errors; the size is only read
           // when the bitmap exists.
           if (oBitmapPreview == null)
              {
              Diagnostic.e("Null pointer in cave preview for " + oCaveBDCFF.getFilePathAndCaveCC());
              }
           else
           if (640 != oBitmapPreview.getWidth( ) ||
               352 != oBitmapPreview.getHeight())
              {
              Diagnostic.e("Unexpected image size for " + oCaveBDCFF.getFilePathAndCaveCC());
              }
           }
       }
   }

   /**
    * Walks the config tree from the root, checks the counts of pages, files, sections and actions,
    * then loads each file that a file action names. With 2 pages and 2 files, the 3 actions are
    * the 2 file actions plus 1 page action leading from the root to the second page, so 3 == 2 + 2
    * - 1.
    */
   private void test_JSON_Config()
   {
   // The counters restart, so only files reached through config actions are totalled here.
   m_nTestedFilesBDCFF = 0;
   m_nTestedCavesBDCFF = 0;

   Diagnostic.i("...");

   // New collections each run, so pages seen in an earlier run are not reported as repeats.
   m_aCaveConfigPage   = new TreeMap<>();
   m_aCaveConfigFile   = new TreeMap<>();
   m_aCaveConfigSection = new ArrayList<>();
   m_aCaveConfigAction = new TreeMap<>();

   final CaveConfigHelper.Page oPageRoot = PlayContext.getInstance().getCaveConfigRootPage();

   // With no root page nothing is walked and the counters stay 0, but the total checks at the end
   // still run.
   if (oPageRoot == null)
      {
      Diagnostic.e("Null pointer root page found");
      }
   else
      {
      test_Config_Page(oPageRoot);

      final int nPages    = m_aCaveConfigPage.size();
      final int nFiles    = m_aCaveConfigFile.size();
      final int nSections = m_aCaveConfigSection.size();
      final int nActions  = m_aCaveConfigAction.size();

      Diagnostic.i("Found cave config items" );
      Diagnostic.i("  Pages    : " + nPages   );
      Diagnostic.i("  Files    : " + nFiles   );
      Diagnostic.i("  Sections : " + nSections);
      Diagnostic.i("  Actions  : " + nActions );

      Assert.Check( 2 == nPages   );
      Assert.Check( 2 == nFiles   );
      Assert.Check( 3 == nSections);
      Assert.Check( 3 == nActions );

      // Every page but the root is reached by one action, every file by one action
      Assert.Check(nActions == (nPages + nFiles - 1));

      // Now get a set of found files and try to load from them
      //
      final Set<String> aFile = m_aCaveConfigFile.keySet();

      Assert.Check(aFile.size() == nFiles);

      // TreeMap keys come in sorted order, so the files are loaded in path order.
      for (String sFilePathBDCFF : aFile)
          {
          test_BDCFF_File(sFilePathBDCFF);
          }
      }

   Diagnostic.i("Total BDCFF files tested: " + m_nTestedFilesBDCFF);

   // The config must name exactly as many files as PlayContext.File holds.
   Assert.Check(PlayContext.File.getCount() == m_nTestedFilesBDCFF);

   Diagnostic.i("Total BDCFF caves tested: " + m_nTestedCavesBDCFF);

   Assert.Check((PlayContext.File.getCount() * 16) + 64 == m_nTestedCavesBDCFF ||
                (PlayContext.File.getCount() * 16)        == m_nTestedCavesBDCFF);
   }

   /**
    * Checks one page depth first: it records the title, then each section and action, and walks
    * into a page action before moving on to the next action. A page that is null, untitled or
    * already recorded is logged and not walked, which also ends the walk if pages refer back to
    * each other.
    */
   private void test_Config_Page(CaveConfigHelper.Page p_oPage)
   {
   if (p_oPage == null)
      {
      Diagnostic.e("Null pointer page found");
      }
   else
   if (p_oPage.sTitle.isEmpty())
      {
      Diagnostic.e("Page with empty title found");
      }
   else
   if (m_aCaveConfigPage.containsKey(p_oPage.sTitle))
      {
      Diagnostic.e("Page already has have been tested: " + decorateTitle(p_oPage.sTitle) + " Do find more than one references for same page?");
      }
   else
      {
      Diagnostic.v("Start test of config page " + decorateTitle(p_oPage.sTitle));

      // Recorded before its sections are walked, so a page reached again during its own walk is
      // caught as a repeat.
      m_aCaveConfigPage.put(p_oPage.sTitle, p_oPage.sTitle);

      if (p_oPage.aSection.isEmpty())
         {
         Diagnostic.e("Empty section list found on page " + decorateTitle(p_oPage.sTitle));
         }
      else
         {
         for (CaveConfigHelper.Section oSection : p_oPage.aSection)
             {
             if (oSection == null)
                {
                Diagnostic.e("Null pointer section found on page " + decorateTitle(p_oPage.sTitle));
                }
             else
                {
                // Recorded before the action check, so a section with no actions still counts
                // toward the 3 expected.
                m_aCaveConfigSection.add(oSection);

                oSection.sHeader.isEmpty( );
                oSection.sFooter.isEmpty( );

                if (oSection.isEmpty())
                   {
                   Diagnostic.e("Section with empty action list found on page " + decorateTitle(p_oPage.sTitle));
                   }
                else
                   {
                   for (CaveConfigHelper.Action oAction : oSection.aAction)
                       {
                       if (oAction == null)
                          {
                          Diagnostic.e("Null pointer action found on page " + decorateTitle(p_oPage.sTitle));
                          }
                       else
                          {
                          // A missing title is only logged; the action string is still checked and
                          // recorded.
                          if (oAction.sTitle.isEmpty()) { Diagnostic.e("Action with empty title found on page " + decorateTitle(p_oPage.sTitle)); }
                          if (oAction.sAction.isEmpty())
                             {
                             Diagnostic.e("Empty action found on page " + decorateTitle(p_oPage.sTitle));
                             }
                          else
                             {
                             // The check covers every page walked so far, so the same action
                             // string on two different pages also fails.
                             Assert.Check(!m_aCaveConfigAction.containsKey(oAction.sAction));

                             m_aCaveConfigAction.put(oAction.sAction, oAction.sTitle); // We don't allow repeated actions

                             // nAction decides how sAction is read: as a page key to look up and
                             // walk, or as a file path to collect.
                             switch (oAction.nAction)
                               {
                               default: Diagnostic.e("Unknown type of action found on page " + decorateTitle(p_oPage.sTitle)); break;

                               case CaveConfigHelper.Action.nActionPage: // Forward action to next page

                                    // The lookup may give null; test_Config_Page logs that case
                                    // itself.
                                    CaveConfigHelper.Page oPageNext = PlayContext.getInstance().getCaveConfigPage(oAction.sAction);

                                    test_Config_Page(oPageNext);

                                    break;

                               case CaveConfigHelper.Action.nActionFile: // Action starts to play an existing cave

                                    // Only collected here; test_JSON_Config loads the files once
                                    // the whole tree has been walked.
                                    m_aCaveConfigFile.put(oAction.sAction, oAction.sAction);

                                    break;
                               }
                             }
                          }
                       }
                   }
                }
             }
         }
      }
   }

////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////

   static int getGameControlDemoA1()
   {
   // Returns the next scripted value and moves the cursor; once every entry is used it keeps
   // returning 0 without moving past the end.
   return (m_nDemoA1 < m_aDemoA1.length) ? m_aDemoA1[m_nDemoA1++] : 0;
   }
}
