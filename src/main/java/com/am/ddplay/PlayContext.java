/*
 * Holds one lazily created play context: the Android context, two draw contexts, an optional audio
 * context, the cave configuration parsed from assets, the current cave and three game option
 * flags. The nested File, Cave and Game classes wrap static native calls, and the native side
 * keeps the loaded files and the running game. Callers must run getInstance and then init with a
 * context before loading files, drawing previews or playing. Cave previews are drawn through
 * native calls. Playing a cave makes it the current cave and writes it to the "Preferences" shared
 * preferences. The game options are read from and written to the same preferences.
 */
package com.am.ddplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.InputStream;

import org.json.JSONObject;

//====================================================================================================================================================
// Singleton that has the reference to the main context and also operates with resources and preferences.
//====================================================================================================================================================
class PlayContext
{
    //------------------------------------------------------------------------------------------------------------------------------------------------
    // The class holds the references to the single play context.
    //------------------------------------------------------------------------------------------------------------------------------------------------
    private static PlayContext ms_oPlayContext = null;

    //------------------------------------------------------------------------------------------------------------------------------------------------
    // The limits of the cave index and level.
    //------------------------------------------------------------------------------------------------------------------------------------------------
    private static final int s_nCaveIndexMax = 16;
    /**
     * getCaveCC maps a cave index in [0, 16) to a letter from 'A' to 'P', and a level in [0, 5) to
     * a digit from '1' to '5'. For example, index 3 and level 2 give "D3".
     */
    private static final int s_nCaveLevelMax = 5;

    //------------------------------------------------------------------------------------------------------------------------------------------------
    // The class holds the operation files facade.
    //------------------------------------------------------------------------------------------------------------------------------------------------
    static class File
    {
        /**
         * The file count comes from the native side. init expects it to be 2 after startup.
         */
        static int getCount() { return getFileCountJNI(); }
        static boolean hasFile(String sFilePath) { return hasFileJNI(sFilePath); }
        /**
         * Needs init to have run first. Before init the stored context is null, so the call ends
         * in Assert.False and returns false instead of reaching the native loader.
         */
        static boolean loadFile(String sFilePath)
        {
            final PlayContext oPlayContext = PlayContext.getInstance();
            final Context context = oPlayContext.m_oContext;
            if (context != null)
            {
                final AssetManager assets = context.getResources().getAssets();
                // Passes the asset manager from the current context and sets the last flag to
                // false.
                return loadFileJNI(assets, sFilePath, false);
            }
            Assert.False(); return false;
        }
        static int getFileIndexCount(String sFilePath)
        {
            final int nCount = getFileIndexCountJNI(sFilePath);
            // The check expects exactly 16 indices. The return value is also clamped so callers
            // never step past index 15. A native count of 20 returns 16, while 10 fails the check
            // and still returns 10.
            Assert.Check(nCount == s_nCaveIndexMax);
            return nCount > s_nCaveIndexMax ? s_nCaveIndexMax : nCount;
        }
        static int getFileLevelCount(String sFilePath)
        {
            final int nCount = getFileLevelCountJNI(sFilePath);
            // A file may have either 1 level or 5 levels. Anything larger is clamped to 5, so a
            // native count of 7 returns 5.
            Assert.Check((nCount == 1) || (nCount == s_nCaveLevelMax));
            return nCount > s_nCaveLevelMax ? s_nCaveLevelMax : nCount;
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    // The class holds the information about the cave.
    //------------------------------------------------------------------------------------------------------------------------------------------------
    static class Cave implements Parcelable
    {
        /**
         * The default cave is used in three places: by the PlayContext constructor, as the
         * fallback in loadPreferences, and as the replacement for a locked next cave in
         * Game.getNextCave.
         */
        private static final String s_sDefaultFilePath = "ddplay://Classic/BD1.bd";
        private static final String s_sDefaultFileTitle = "Classic 1";
        private static final String s_sFilePrefixForRemove = "^ddplay://";

        /**
         * All fields are final, so a Cave never changes after construction. Moving to another
         * index or level means building a new Cave, usually through the copy constructor.
         */
        private final String m_sFilePath;
        private final String m_sFileTitle;
        private final int m_nCaveIndex;
        private final int m_nCaveLevel;

        String getFileTitle() { return m_sFileTitle; }
        int getCaveIndex() { return m_nCaveIndex; }
        int getCaveLevel() { return m_nCaveLevel; }
        /**
         * Both counts are asked from the native side on every call through File, with its
         * clamping. They are not cached here.
         */
        int getIndexCount() { return File.getFileIndexCount(m_sFilePath); }
        int getLevelCount() { return File.getFileLevelCount(m_sFilePath); }
        boolean isUnlocked()
        {
            /* Main and extra cave's logic */
            final boolean bIsFirstCave = s_sDefaultFilePath.equals(m_sFilePath) && (m_nCaveIndex < 4) && (m_nCaveLevel == 0);
            // A cave is open without extra access only in the default file at level 0 with an
            // index from 0 to 3. Default index 4 at level 0, or index 0 at level 1, is locked
            // unless the extra-levels setting is on.
            final boolean bHasExtraAccess = Settings.isExtraLevelsAvailableForPlay();
            return bIsFirstCave || bHasExtraAccess;
        }

        /**
         * Stores the values without checking them. isValid performs the range and file checks
         * later.
         */
        Cave(String sFilePath, String sFileTitle, int nCaveIndex, int nCaveLevel)
        {
            m_sFilePath = sFilePath;
            m_sFileTitle = sFileTitle;
            m_nCaveIndex = nCaveIndex;
            m_nCaveLevel = nCaveLevel;
        }
        /**
         * A negative index or level keeps the source cave's value, so new Cave(c, -1, 2) keeps c's
         * index and sets level 2. A null source leaves an empty path, which isValid then rejects.
         */
        Cave(Cave oCave, int nCaveIndex, int nCaveLevel)
        {
            String sFilePath = "";
            String sFileTitle = "";
            if (oCave != null)
            {
                sFilePath = oCave.m_sFilePath;
                sFileTitle = oCave.m_sFileTitle;
                if (nCaveIndex < 0) { nCaveIndex = oCave.m_nCaveIndex; }
                if (nCaveLevel < 0) { nCaveLevel = oCave.m_nCaveLevel; }
            }
            else { Assert.False(); }
            m_sFilePath = sFilePath;
            m_sFileTitle = sFileTitle;
            m_nCaveIndex = nCaveIndex;
            m_nCaveLevel = nCaveLevel;
        }

        /* Parcelable methods */
        protected Cave(Parcel in)
        {
            // The read order has to match writeToParcel exactly: path, title, index, level.
            // Reordering either side would swap the fields of the rebuilt cave.
            m_sFilePath = in.readString();
            m_sFileTitle = in.readString();
            m_nCaveIndex = in.readInt();
            m_nCaveLevel = in.readInt();
        }
        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            // These writes are read back in the same order by the Parcel constructor.
            out.writeString(m_sFilePath);
            out.writeString(m_sFileTitle);
            out.writeInt(m_nCaveIndex);
            out.writeInt(m_nCaveLevel);
        }
        @Override
        public int describeContents() { return 0; }
        /**
         * Android uses this creator to rebuild Cave objects and arrays from a Parcel.
         */
        public static final Creator<Cave> CREATOR = new Creator<Cave>()
        {
            @Override
            public Cave createFromParcel(Parcel parcel) { return new Cave(parcel); }
            @Override
            public Cave[] newArray(int size) { return new Cave[size]; }
        };

        @Override
        public String toString()
        {
            final StringBuffer oBuffer = new StringBuffer(64);
            oBuffer.append(m_sFilePath); oBuffer.append("(");
            oBuffer.append(m_nCaveIndex); oBuffer.append(",");
            oBuffer.append(m_nCaveLevel); oBuffer.append(")");
            return oBuffer.toString();
        }
        /**
         * Returns true only if four checks pass: the path is non-empty, the native side reports
         * the file as present, the index is in [0, 16) and the level is in [0, 5). Each failing
         * check hits Assert.False before returning false. The ranges are the fixed limits, not the
         * counts reported for this file.
         */
        boolean isValid()
        {
            if ((m_sFilePath != null) && !m_sFilePath.isEmpty())
            {
                if (File.hasFile(m_sFilePath))
                {
                    if ((m_nCaveIndex >= 0) && (m_nCaveIndex < s_nCaveIndexMax))
                    {
                        if ((m_nCaveLevel >= 0) && (m_nCaveLevel < s_nCaveLevelMax)) { return true; }
                        else { Assert.False(); }
                    }
                    else { Assert.False(); }
                }
                else { Assert.False(); }
            }
            else { Assert.False(); }
            return false;
        }

        String getCaveCC()
        {
            char cIndex = '?';
            if ((m_nCaveIndex >= 0) && (m_nCaveIndex < s_nCaveIndexMax))
            {
                // Index 0 gives 'A' and index 15 gives 'P'. An index outside the range leaves '?'.
                cIndex = (char)('A' + m_nCaveIndex);
            }

            char cLevel = '?';
            if ((m_nCaveLevel >= 0) && (m_nCaveLevel < s_nCaveLevelMax))
            {
                // Level 0 gives '1' and level 4 gives '5', so index 0 at level 0 reads "A1".
                cLevel = (char)('1' + m_nCaveLevel);
            }

            return String.format("%c%c", cIndex, cLevel);
        }
        String getFilePathAndCaveCC()
        {
            String sFilePath = "???";
            if ((m_sFilePath != null) && !m_sFilePath.isEmpty())
            {
                // When the path is null or empty, the placeholder "???" is used instead. The
                // default cave formats as "Classic/BD1.bd( A1 )".
                sFilePath = m_sFilePath.replaceFirst(s_sFilePrefixForRemove, "");
            }
            return String.format("%s( %s )", sFilePath, getCaveCC());
        }

        //--------------------------------------------------------------------------------------------------------------------------------------------
        // The method loads the specified cave, draws its preview and makes it the current cave if it's going to be played.
        //--------------------------------------------------------------------------------------------------------------------------------------------
        Bitmap getPreviewBitmapAndPlay(boolean bIsPlay)
        {
            // Stays null when the cave is invalid. Callers such as loadPreferences treat a null
            // bitmap as a cave that cannot be used.
            Bitmap oBitmap = null;
            if (isValid())
            {
                /* Java only draws the image and NDK only manages the world */
                final int[] aBitmap = getCavePreviewAndPlayJNI(m_sFilePath, m_nCaveIndex, m_nCaveLevel, bIsPlay);

                /* Use the proper draw context */
                final PlayContext oPlayContext = PlayContext.getInstance();
                // Playing draws through the game draw context and previews draw through the
                // preview one. Both are created in init, so calling this before init dereferences
                // a null reference.
                final DrawContext oDrawContext = bIsPlay ? oPlayContext.m_oDrawContextGame : oPlayContext.m_oDrawContextPreview;
                // Draws the int array returned by the native preview call for this cave.
                oBitmap = oDrawContext.drawSlow(aBitmap);

                /* Report about the faulty sprites if they're here */
                final boolean bFoundFaultySprites = oDrawContext.hasFaultySprite();
                // Only logs the faulty sprite; the bitmap is still returned.
                if (bFoundFaultySprites) { Diagnostic.e("Found faulty sprite in the cave " + getFilePathAndCaveCC()); }

                /* Check if everything is okay and refresh the current game if necessary */
                if (oBitmap != null)
                {
                    // The current cave and the preferences change only when playing succeeded with
                    // a non-null bitmap. Previews never touch them.
                    if (bIsPlay)
                    {
                        boolean bChanges = false;
                        // Compares references, not contents. Restarting the same Cave object skips
                        // the save, but an equal cave built as a new object counts as a change and
                        // is written.
                        if (oPlayContext.m_oCurrentCave != this) { bChanges = true; }
                        oPlayContext.m_oCurrentCave = this;

                        /* It means that the player have entered new game (not re-started) */
                        if (bChanges) { oPlayContext.savePreferencesCurrentCave(); }
                    }
                }
                else { Assert.False(); }
            }
            else { Diagnostic.e("Invalid cave found: " + toString()); }
            return oBitmap;
        }
        /**
         * A preview never changes the current cave or the saved preferences.
         */
        Bitmap getPreviewBitmap() { return getPreviewBitmapAndPlay(false); }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    // The class gives access to the game that is running in the native code.
    //------------------------------------------------------------------------------------------------------------------------------------------------
    static class Game
    {
        /**
         * Set only by the private constructor, which PlayContext.getCurrentGame calls with the
         * current cave at that moment.
         */
        private Cave m_oCave;

        //--------------------------------------------------------------------------------------------------------------------------------------------
        // Get the next cave (means cave index shift).
        //--------------------------------------------------------------------------------------------------------------------------------------------
        Cave getNextCave(boolean bTryNext)
        {
            /* Try to get the next cave or fall back to the default cave if the next one is locked */
            if (m_oCave != null)
            {
                // Both limits come from the file through File, so they are clamped to 16 indices
                // and 5 levels.
                final int nCaveIndexMax = m_oCave.getIndexCount();
                final int nCaveLevelMax = m_oCave.getLevelCount();
                int nCaveIndex = m_oCave.getCaveIndex();
                int nCaveLevel = m_oCave.getCaveLevel();

                /* Try to increment the cave index and level if neccessary */
                if (bTryNext)
                {
                    // Stepping past the last index wraps to index 0 of the next level, and past
                    // the last level wraps to level 0. With 16 indices and 5 levels, index 15 at
                    // level 1 becomes index 0 at level 2, and index 15 at level 4 becomes index 0
                    // at level 0.
                    nCaveIndex += 1;
                    if (nCaveIndex >= nCaveIndexMax)
                    {
                        nCaveIndex = 0;
                        nCaveLevel += 1;
                        if (nCaveLevel >= nCaveLevelMax)
                        {
                            nCaveLevel = 0;
                        }
                    }
                }

                /* Create requested cave and assert that it's available */
                Cave oNextCave = new Cave(m_oCave, nCaveIndex, nCaveLevel);
                // A locked next cave is replaced by the default cave at index 0 and level 0, which
                // always passes isUnlocked.
                if (!oNextCave.isUnlocked())
                {
                    Diagnostic.w("The next cave is locked:   " + oNextCave.getFilePathAndCaveCC());
                    oNextCave = new Cave(Cave.s_sDefaultFilePath, Cave.s_sDefaultFileTitle, 0, 0);
                }
                // The method returns null when this game has no cave or when the chosen cave fails
                // isValid.
                if (oNextCave.isValid())
                {
                    Diagnostic.i("The next cave is:          " + oNextCave.getFilePathAndCaveCC());
                    return oNextCave;
                }
                else { Assert.False(); }
            }
            else { Assert.False(); }
            return null;
        }

        /**
         * These values are compared with the mode returned by the native side. getGameText shows
         * the title in the first two modes and the diamond count in all others.
         */
        final static private int MODE_INITIAL = 0;
        final static private int MODE_UNCOVERING = 1;
        final static private int MODE_PLAYING = 2;
        final static private int MODE_COVERING = 3;
        final static private int MODE_FINAL = 4;

        //--------------------------------------------------------------------------------------------------------------------------------------------
        // Draw the current game state and return the combined bitmap.
        //--------------------------------------------------------------------------------------------------------------------------------------------
        Bitmap getBitmap()
        {
            // Draws with drawFast on the same game draw context that getPreviewBitmapAndPlay(true)
            // used with drawSlow. The native side returns the frame as an int array.
            final int[] aBitmap = drawGameJNI();
            final Bitmap oBitmap = PlayContext.getInstance().m_oDrawContextGame.drawFast(aBitmap);
            final boolean bHasFaultySprite = PlayContext.getInstance().m_oDrawContextGame.hasFaultySprite();
            if (bHasFaultySprite)
            {
                StringBuffer oBuffer = new StringBuffer(128);
                oBuffer.append("Found faulty sprite in the current game");
                if (m_oCave != null)
                {
                    oBuffer.append(": "); oBuffer.append(m_oCave.getFilePathAndCaveCC());
                }
                else { Assert.False(); }
                Diagnostic.e(oBuffer.toString());
            }
            return oBitmap;
        }
        boolean isModeFinal()
        {
            // True only when the native mode equals 4.
            return (MODE_FINAL == getGameMode());
        }
        /**
         * In the initial or uncovering mode, the default cave gives "Classic 1 - A1". In later
         * modes the text looks like "Diamonds: 3 / 12". The result is empty when there is no cave.
         */
        String getGameText()
        {
            final StringBuffer oBuffer = new StringBuffer(64);
            if (m_oCave != null)
            {
                int nGameMode = getGameMode();
                if ((nGameMode == MODE_INITIAL) || (nGameMode == MODE_UNCOVERING))
                {
                    oBuffer.append(m_oCave.getFileTitle()); oBuffer.append(" - "); oBuffer.append(m_oCave.getCaveCC());
                }
                else
                {
                    oBuffer.append("Diamonds: "); oBuffer.append(getDiamondCount()); oBuffer.append(" / "); oBuffer.append(getDiamondLimit());
                }
            }
            else { Assert.False(); }
            return oBuffer.toString();
        }

        //--------------------------------------------------------------------------------------------------------------------------------------------
        // Some game state extractors.
        //--------------------------------------------------------------------------------------------------------------------------------------------
        public int getGameMode()
        {
            // None of these native calls takes an argument naming this object, so every Game
            // instance reads the same native game state, whatever cave it holds.
            return getGameModeJNI();
        }
        public int getDiamondCount()
        {
            return getGameDiamondCountJNI();
        }
        public int getDiamondLimit()
        {
            return getGameDiamondLimitJNI();
        }
        public boolean isSuccess()
        {
            return isGameSuccessJNI();
        }

        //--------------------------------------------------------------------------------------------------------------------------------------------
        // Some game state modifiers.
        //--------------------------------------------------------------------------------------------------------------------------------------------
        public void tryReplay()
        {
            // Asks the native side to replay. The Java side keeps no state for it.
            tryGameReplayJNI();
        }

        //--------------------------------------------------------------------------------------------------------------------------------------------
        // The method updates the game state by one tick with the given joystick control.
        //--------------------------------------------------------------------------------------------------------------------------------------------
        public void update(int nGameControl)
        {
            /* Update the game routine */
            updateGameJNI(nGameControl);
        }

        /* Private api */
        private Game(Cave oCave)
        {
            // Only stores and checks the cave. Loading it into the native game happens through
            // Cave.getPreviewBitmapAndPlay(true).
            m_oCave = oCave;
            Assert.Check(oCave.isValid());
        }
    }

    /**
     * Stays null if creating the audio context failed in init. updateAudioContext then does
     * nothing, while muteSoundEffects hits Assert.False.
     */
    private AudioContext m_oAudioContext;
    /**
     * Null until the first init with a non-null context. Every method that needs the context
     * checks it or fails without it.
     */
    private Context m_oContext = null; /* Reference to the current context */

    /**
     * Both draw contexts are built from the same resources in init and are null before it.
     */
    private DrawContext m_oDrawContextGame;
    private DrawContext m_oDrawContextPreview;

    /* The implementation is very simple and it's not supposed that we work with more than one cave */
    private Cave m_oCurrentCave = null;

    /* The loaded options */
    boolean bIsSafeImpactOn = false;
    /**
     * These options are package-visible so callers can set them directly. applyGameSettings then
     * sends them to the native side and can save them.
     */
    boolean bIsSafeFlyTouch = false;
    boolean bPushImmediatly = false;

    /**
     * Returns null before init because there is no context yet. Every caller checks for that.
     */
    SharedPreferences getSharedPreferences()
    {
        SharedPreferences oSharedPreferences = null;
        if (m_oContext != null)
        {
            oSharedPreferences = m_oContext.getSharedPreferences(s_sPreferencesName, Context.MODE_PRIVATE);
            Assert.Check(oSharedPreferences);
        }
        return oSharedPreferences;
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    // Basic Singleton control functions.
    //------------------------------------------------------------------------------------------------------------------------------------------------
    static PlayContext getInstance()
    {
        /* We only have one play context */
        if (ms_oPlayContext == null)
        {
            // Created on first use. The constructor sets the default cave but no context, so init
            // must follow.
            ms_oPlayContext = new PlayContext();
        }
        return ms_oPlayContext;
    }
    private PlayContext()
    {
        m_oAudioContext = null;
        // The current cave starts as the default cave, index 0 and level 0. It is only ever
        // replaced by non-null caves afterwards.
        m_oCurrentCave = new Cave(Cave.s_sDefaultFilePath, Cave.s_sDefaultFileTitle, 0, 0);
    }
    /**
     * Only the first call with a non-null context runs the full setup. Later calls replace the
     * context but keep the draw contexts, configuration and audio created the first time.
     */
    void init(Context oContext)
    {
        if (oContext != null)
        {
            if (m_oContext == null)
            {
                /* Save the current context */
                m_oContext = oContext;
                Assert.Check(oContext);

                /* Create the draw contexts */
                final Resources oResources = m_oContext.getResources();
                Assert.Check(oResources);
                m_oDrawContextGame = new DrawContext(oResources);
                m_oDrawContextPreview = new DrawContext(oResources);

                /* Load the cave configuration that is located in assets */
                try
                {
                    AssetManager oAssetManager;
                    InputStream oInputStream;
                    // Reset first, so a failure anywhere in reading or parsing leaves the
                    // configuration null. The page getters then return null.
                    m_oCaveConfigRoot = null;
                    oAssetManager = oResources.getAssets();
                    oInputStream = oAssetManager.open("BDCFF/config.json");
                    // The buffer is sized by available() and filled by a single read call.
                    int nSize = oInputStream.available();
                    byte[] aBuffer = new byte[nSize];
                    oInputStream.read(aBuffer);
                    oInputStream.close();
                    // Decodes the bytes as UTF-8 before parsing them as a JSON object.
                    final String sBufferString = new String(aBuffer, "UTF-8");
                    JSONObject oJsonObject = new JSONObject(sBufferString);
                    m_oCaveConfigRoot = new CaveConfigHelper.Root(oJsonObject);
                }
                catch (Exception e) { e.printStackTrace(); m_oCaveConfigRoot = null; }

                /* Assert on the right amount of files */
                Assert.Check(2 == File.getCount());

                /* Create the audio context */
                try
                {
                    // A failure here is logged and tolerated. The game keeps running without
                    // sound.
                    m_oAudioContext = new AudioContext(m_oContext);
                } catch (Exception e) { Diagnostic.e("Failed to create audio context"); m_oAudioContext = null; }

                /* Load the options and preferences, may load the default cave as well */
                Assert.Check(m_oCurrentCave.isValid());
                // Draws the default cave once as a preview before the preferences may replace it.
                Assert.Check(m_oCurrentCave.getPreviewBitmap());
                // Replaces the current cave only if the saved cave produces a preview bitmap.
                // Otherwise the default cave stays.
                loadPreferences();
                Assert.Check(m_oCurrentCave.isValid());

                /* Load the current cave (if error, there must be the fallback to the default cave) */
                if (m_oCurrentCave != null)
                {
                    // Starts the current cave. It is already the current cave object, so the
                    // reference check finds no change and nothing is written back to the
                    // preferences.
                    Assert.Check(m_oCurrentCave.getPreviewBitmapAndPlay(true));
                }
                else { Assert.False(); }

                /* The self-test of the bundled cave files and config */
                if (Settings.bTestAllCaves) { new DiagnosticUnitTest().testAllCaves(); }
            }
            else { Diagnostic.e("PlayContext already initialized"); m_oContext = oContext; }
        }
        else { Assert.False(); /* bad references */ }
    }
    /**
     * Returns null when the configuration failed to load in init.
     */
    CaveConfigHelper.Page getCaveConfigRootPage()
    { if (m_oCaveConfigRoot != null) { return m_oCaveConfigRoot.oRootPage; } else { return null; } }
    CaveConfigHelper.Page getCaveConfigPage(String sTitle)
    {
        if (m_oCaveConfigRoot != null)
        {
            // A linear search by title that returns the first match, or null when nothing matches.
            // A null title throws when equals is called on it.
            for (CaveConfigHelper.Page oPage : m_oCaveConfigRoot.aPageList)
            { if (sTitle.equals(oPage.sTitle)) { return oPage; } }
        }
        return null;
    }

    void updateAudioContext()
    {
        if (m_oAudioContext != null)
        {
            // Both masks are read from the native game and passed straight to the audio context
            // each time this runs.
            final int nSfxMask = getGameSoundFxMaskJNI();
            final int nBgMask = getGameSoundBgMaskJNI();
            m_oAudioContext.update(nSfxMask, nBgMask);
        }
    }
    void muteSoundEffects()
    {
        // Zero masks are passed to the same update call that normally receives the native masks.
        if (m_oAudioContext != null) { m_oAudioContext.update(0, 0); }
        else { Assert.False(); }
    }
    Cave getCurrentCave()
    {
        return m_oCurrentCave;
    }
    Game getCurrentGame()
    {
        // Builds a new Game on every call. A Game keeps the cave that was current when it was
        // built, even if the current cave changes later.
        return new Game(m_oCurrentCave);
    }
    /**
     * Filled from the JSON configuration in init. It stays null when loading or parsing failed.
     */
    private CaveConfigHelper.Root m_oCaveConfigRoot;

    //------------------------------------------------------------------------------------------------------------------------------------------------
    // The preferences name and keys.
    //------------------------------------------------------------------------------------------------------------------------------------------------
    private static final String s_sPreferencesName = "Preferences";
    /**
     * The current cave is stored as four separate keys. loadPreferences falls back to the default
     * path, the default title and 0 for any key that is missing.
     */
    private static final String s_sPreferencesKeyCurrentCaveFilePath = "CurrentCave.FilePath";
    private static final String s_sPreferencesKeyCurrentCaveFileTitle = "CurrentCave.FileTitle";
    private static final String s_sPreferencesKeyCurrentCaveCaveIndex = "CurrentCave.CaveIndex";
    private static final String s_sPreferencesKeyCurrentCaveCaveLevel = "CurrentCave.CaveLevel";
    /**
     * Each option defaults to false when its key is missing.
     */
    private static final String s_sPreferencesGameSettingsIsSafeImpactOn = "GameSettings.IsSafeImpactOn";
    private static final String s_sPreferencesGameSettingsIsSafeFlyTouch = "GameSettings.IsSafeFlyTouch";
    private static final String s_sPreferencesGameSettingsPushImmediatly = "GameSettings.PushImmediatly";

    /**
     * Global settings load first. The options and the cave are then read from the shared
     * preferences, and any exception keeps the values that were there before.
     */
    void loadPreferences()
    {
        /* First of all, load the global settings */
        Settings.loadPreferences();

        /* And of course, attempt to get the preferences as soon as possible */
        final SharedPreferences oPreferences = getSharedPreferences();
        if (oPreferences != null)
        {
            try
            {
                /* Load the states */
                bIsSafeImpactOn = oPreferences.getBoolean(s_sPreferencesGameSettingsIsSafeImpactOn, false);
                // A missing key leaves the option false, whatever value it held before.
                bIsSafeFlyTouch = oPreferences.getBoolean(s_sPreferencesGameSettingsIsSafeFlyTouch, false);
                bPushImmediatly = oPreferences.getBoolean(s_sPreferencesGameSettingsPushImmediatly, false);

                /* Load the current cave */
                final String sFilePath = oPreferences.getString(s_sPreferencesKeyCurrentCaveFilePath, Cave.s_sDefaultFilePath);
                final String sFileTitle = oPreferences.getString(s_sPreferencesKeyCurrentCaveFileTitle, Cave.s_sDefaultFileTitle);
                final int nCaveIndex = oPreferences.getInt(s_sPreferencesKeyCurrentCaveCaveIndex, 0);
                final int nCaveLevel = oPreferences.getInt(s_sPreferencesKeyCurrentCaveCaveLevel, 0);
                // The saved cave is checked by drawing its preview, which also runs isValid. A
                // missing file or an out-of-range index or level gives null and keeps the current
                // cave.
                final Cave oPreferencesCave = new Cave(sFilePath, sFileTitle, nCaveIndex, nCaveLevel);
                if (oPreferencesCave.getPreviewBitmap() != null)
                {
                    Diagnostic.i("Preferences cave found:    " + oPreferencesCave.getFilePathAndCaveCC());
                    m_oCurrentCave = oPreferencesCave;
                }
                else { Diagnostic.e("Invalid preferences cave found: " + oPreferencesCave.getFilePathAndCaveCC()); }
            } catch (Exception e) { Diagnostic.e("Loading preferences error"); }
        }
        else { Assert.False(); }
    }
    /**
     * Called only from getPreviewBitmapAndPlay when a different Cave object starts playing. It
     * writes the four current-cave keys.
     */
    private void savePreferencesCurrentCave()
    {
        Diagnostic.here();
        final SharedPreferences oPreferences = getSharedPreferences();
        /* The preferences manipulation must be asynchronous */
        if (oPreferences != null)
        {
            final SharedPreferences.Editor oPreferencesEditor = oPreferences.edit();
            if (oPreferencesEditor != null)
            {
                if (m_oCurrentCave != null)
                {
                    oPreferencesEditor.putString(s_sPreferencesKeyCurrentCaveFilePath, m_oCurrentCave.m_sFilePath);
                    oPreferencesEditor.putString(s_sPreferencesKeyCurrentCaveFileTitle, m_oCurrentCave.m_sFileTitle);
                    oPreferencesEditor.putInt(s_sPreferencesKeyCurrentCaveCaveIndex, m_oCurrentCave.m_nCaveIndex);
                    oPreferencesEditor.putInt(s_sPreferencesKeyCurrentCaveCaveLevel, m_oCurrentCave.m_nCaveLevel);
                    // apply writes the preferences asynchronously and returns without waiting.
                    oPreferencesEditor.apply();
                }
                else { Assert.False(); }
            }
            else { Assert.False(); }
        }
        else { Assert.False(); }
    }
    /**
     * The three options are always sent to the native side. They are written to the preferences
     * only when bNeedSave is true.
     */
    void applyGameSettings(boolean bNeedSave)
    {
        setGameSettingsJNI(bIsSafeImpactOn, bIsSafeFlyTouch, bPushImmediatly);

        /* Save the changes if requested */
        if (bNeedSave)
        {
            final SharedPreferences oPreferences = getSharedPreferences();
            /* The preferences manipulation must be asynchronous */
            if (oPreferences != null)
            {
                final SharedPreferences.Editor oPreferencesEditor = oPreferences.edit();
                if (oPreferencesEditor != null)
                {
                    oPreferencesEditor.putBoolean(s_sPreferencesGameSettingsIsSafeImpactOn, bIsSafeImpactOn);
                    oPreferencesEditor.putBoolean(s_sPreferencesGameSettingsIsSafeFlyTouch, bIsSafeFlyTouch);
                    oPreferencesEditor.putBoolean(s_sPreferencesGameSettingsPushImmediatly, bPushImmediatly);
                    // Writes asynchronously, like the current-cave save.
                    oPreferencesEditor.apply();
                    Diagnostic.i("The game settings were saved");
                }
                else { Assert.False(); }
            }
            else { Assert.False(); }
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    // The COMMON native wrapper functions are here.
    //------------------------------------------------------------------------------------------------------------------------------------------------
    private static native int getGameModeJNI();
    /**
     * These game-state natives are used by Game and read the single native game.
     */
    private static native int getGameDiamondCountJNI();
    private static native int getGameDiamondLimitJNI();
    private static native boolean isGameSuccessJNI();
    private static native void tryGameReplayJNI();

    /**
     * These file natives are used by File. loadFileJNI receives the asset manager of the current
     * context.
     */
    private static native boolean hasFileJNI(String sFilePath);
    private static native boolean loadFileJNI(AssetManager oAssetManager, String sFilePath, boolean bFromAssets);
    private static native int getFileCountJNI();
    private static native int getFileIndexCountJNI(String sFilePath);
    private static native int getFileLevelCountJNI(String sFilePath);

    /* Low level side effects getters */
    private static native int getGameSoundFxMaskJNI();
    /**
     * Both mask natives are read in updateAudioContext.
     */
    private static native int getGameSoundBgMaskJNI();

    private static native void updateGameJNI(int nGameControl);
    private static native int[] drawGameJNI();
    /**
     * The last argument is the bIsPlay flag from Cave.getPreviewBitmapAndPlay. The returned array
     * is drawn by a draw context.
     */
    private static native int[] getCavePreviewAndPlayJNI(String sFilePath, int nCaveIndex, int nCaveLevel, boolean bIsGame);

    /**
     * Receives the three option flags in the same order as the preference keys.
     */
    private static native void setGameSettingsJNI(boolean bIsSafeImpactOn, boolean bIsSafeFlyTouch, boolean bPushImmediatly);
}
