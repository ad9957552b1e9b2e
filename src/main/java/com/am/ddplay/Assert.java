/*
 * Reports failed checks as error log lines through Diagnostic, starting "Assertion Fail". Nothing
 * is thrown, so the code after a failed check keeps running. Only the Object overload adds a cause
 * text.
 */
package com.am.ddplay;

/* package */ class Assert
{
    /* package */ static void Check(Object oObject)
    {
        if (oObject == null)
        {
            logAssertMessage("Unexpected null-object");
        }
    }

    /* package */ static void Check(boolean bExpression)
    {
        if (!bExpression)
        {
            logAssertMessage();
        }
    }

    /* package */ static void False()
    {
        logAssertMessage();
    }

    private static void logAssertMessage()
    {
        logAssertMessage(null);
    }

    private static void logAssertMessage(String sMessage)
    {
        String sCause = (sMessage != null)
            ? ": " + sMessage
            : "";
        Diagnostic.e("Assertion Fail" + sCause);
    }
}
