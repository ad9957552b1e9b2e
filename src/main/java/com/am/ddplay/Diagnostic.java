/*
 * Writes Android log lines under the tag "ddplay", each prefixed with the location the call came
 * from. It also formats billing results and free text for user messages and logs. The location
 * comes from the first stack frame whose file is not Diagnostic.java, so calls passing through the
 * flag overloads here still name a frame outside them. TimeInterval measures elapsed wall-clock
 * milliseconds.
 */
package com.am.ddplay;

import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingResult;

class Diagnostic
{
    private static final String s_sTag = "ddplay";

    /**
     * Used as a regex by replaceFirst, so "com.am.ddplay.AudioContext$AudioItem" is logged as
     * "AudioContext$AudioItem".
     */
    private static final String s_sPackagePrefixForRemove = "^com.am.ddplay.";

    public static void here()
    {
        Log.v(s_sTag, getStringLocation() + "... we are here ...");
    }

    public static void v(String sText)
    {
        Log.v(s_sTag, getStringLocation() + sText);
    }

    public static void i(String sText)
    {
        Log.i(s_sTag, getStringLocation() + sText);
    }

    public static void w(String sText)
    {
        Log.w(s_sTag, getStringLocation() + sText);
    }

    public static void e(String sText)
    {
        Log.e(s_sTag, getStringLocation() + sText);
    }

    public static void here(boolean bFlag)
    {
        if (bFlag)
        {
            here();
        }
    }

    public static void w(boolean bFlag, String sText)
    {
        if (bFlag)
        {
            w(sText);
        }
    }

    public static void e(boolean bFlag, String sText)
    {
        if (bFlag)
        {
            e(sText);
        }
    }

    private static String getStringLocation()
    {
        StackTraceElement pStack = getStackTraceElement();
        String sLocation = "";
        if (pStack != null)
        {
            String sFormat = "(%s:%d): %s.%s";
            String sClass = pStack.getClassName();
            int nLine = pStack.getLineNumber();
            String sFile = pStack.getFileName();
            String sMethod = pStack.getMethodName();
            sClass = sClass.replaceFirst(s_sPackagePrefixForRemove, "");
            sLocation = String.format(sFormat, sFile, nLine, sClass, sMethod);
        }
        // Pads the location to 70 characters, so message texts line up in a column after " | ".
        return String.format("%-70s | ", sLocation);
    }

    private static StackTraceElement getStackTraceElement()
    {
        // A fresh exception's stack starts inside this method; frames from this file are skipped,
        // leaving the first frame outside it.
        Exception oEx = new Exception();
        StackTraceElement[] aStack = oEx.getStackTrace();
        for (StackTraceElement pStack : aStack)
        {
            if ("Diagnostic.java".equals(pStack.getFileName()))
            {
                continue;
            }
            return pStack;
        }
        // Returned when every frame belongs to this file; the prefix is then only padding.
        return null;
    }

    private static String getBillingResultText(BillingResult oResult, boolean bForUser)
    {
        String sText;
        int nCode;
        StringBuffer oBuffer = new StringBuffer(128);

        if (oResult != null)
        {
            sText = oResult.getDebugMessage();
            nCode = oResult.getResponseCode();
            // An empty debug message is replaced: for code 3, users see "Response Code = 3" and
            // logs see "3 - ???".
            if (TextUtils.isEmpty(sText))
            {
                if (bForUser)
                {
                    sText = "Response Code = " + nCode;
                } else
                {
                    sText = "???";
                }
            }
            Assert.Check(!TextUtils.isEmpty(sText));
            if (!bForUser)
            {
                oBuffer.append(nCode);
                oBuffer.append(" - ");
            }
            oBuffer.append(sText);
        } else
        {
            Assert.False();
        }
        // A null result gives an empty string after the assertion log.
        return oBuffer.toString();
    }

    /* package */ static String getBillingResultTextForUser(BillingResult oResult)
    {
        return getBillingResultText(oResult, true);
    }

    /* package */ static String getBillingResultTextForLogs(BillingResult oResult)
    {
        return getBillingResultText(oResult, false);
    }

    /* package */ static String getTextForLogs(String sText)
    {
        // Flattens text to one line. Newlines become spaces, and two passes each halve runs of
        // spaces, so four spaces become one. Leftovers of joining are trimmed, so "Error., x"
        // becomes "Error. x".
        return sText.replace("\n", " ")
            .replace("  ", " ")
            .replace("  ", " ")
            .replace(".,", ".")
            .replace(",,", ",");
    }

    /* package */ static class TimeInterval
    {
        /**
         * Timing starts at construction; init restarts it and clears any end mark.
         */
        TimeInterval()
        {
            m_nTimeMarkBGN = 0;
            m_nTimeMarkEND = 0;
            init();
        }

        /* package */ void init()
        {
            m_nTimeMarkBGN = System.currentTimeMillis(); //ms
            Assert.Check(m_nTimeMarkBGN > 0);
            m_nTimeMarkEND = 0;
        }

        /* package */ long stop()
        {
            m_nTimeMarkEND = System.currentTimeMillis(); //ms
            Assert.Check(m_nTimeMarkEND > 0);
            return value();
        }

        /* package */ long value()
        {
            // Before stop, the value grows with the clock. After stop it is fixed: started at 1000
            // and stopped at 1300 gives 300 on every later call.
            return (m_nTimeMarkEND > 0 ? m_nTimeMarkEND : System.currentTimeMillis())
                - m_nTimeMarkBGN;
        }

        private long m_nTimeMarkBGN;
        private long m_nTimeMarkEND;
    }
}
