package com.am.ddplay;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * Dialog fragment that builds its dialog from the Builder passed in. The Builder keeps its title
 * and message so that toString can give one line of log text.
 */
public class AlertDialogFragment extends DialogFragment
{
    /* package */ static class Builder extends AlertDialog.Builder
    {
        @Override
        public AlertDialog.Builder setTitle(CharSequence sTitle)
        {
            // The text is copied before being passed on so that toString can report it. A null
            // title throws here.
            m_sTitle = sTitle.toString();
            super.setTitle(sTitle);
            return this; //it's ok
        }

        @Override
        public AlertDialog.Builder setMessage(CharSequence sMessage)
        {
            m_sMessage = sMessage.toString();
            super.setMessage(sMessage);
            return this; //it's ok
        }

        @Override
        public String toString()
        {
            ArrayList<String> aText = new ArrayList<>();
            if (!TextUtils.isEmpty(m_sTitle))
            {
                aText.add(m_sTitle);
            }
            if (!TextUtils.isEmpty(m_sMessage))
            {
                aText.add(m_sMessage);
            }
            // Example: title "Error" and message "Line one\nLine two" give "Error, Line one Line
            // two".
            return Diagnostic.getTextForLogs(TextUtils.join(", ", aText));
        }

        public Builder(Context oContext)
        {
            super(oContext);
        }

        private String m_sTitle;
        private String m_sMessage;
    }

    @Override
    public Dialog onCreateDialog(Bundle oSavedInstanceState)
    {
        AlertDialog oDialog = m_oBuilder.create();
        // Touching outside the dialog does not dismiss it.
        oDialog.setCanceledOnTouchOutside(false);
        return oDialog;
    }

    /* package */ AlertDialogFragment(Builder oBuilder)
    {
        m_oBuilder = oBuilder;
    }

    private Builder m_oBuilder;
}
