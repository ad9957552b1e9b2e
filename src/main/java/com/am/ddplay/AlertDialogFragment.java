/*
 * Shows an AlertDialog inside a DialogFragment so the dialog survives rotation and restore. The
 * Builder subclass remembers the title and message text it is given. The package constructor keeps
 * that builder and copies its text into the fragment's arguments. onCreateDialog builds from the
 * kept builder, or, after the framework made the fragment again through the public no-argument
 * constructor, from a fresh builder filled from those arguments with a single "Close" button.
 */
package com.am.ddplay;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class AlertDialogFragment extends DialogFragment
{
    /* package */ static class Builder extends AlertDialog.Builder
    {
        /**
         * Records the text so the fragment can later put it in its arguments; sTitle must not be
         * null, since toString is called on it. Returning this keeps chained calls on this
         * subclass, so they are recorded too.
         */
        @Override
        public AlertDialog.Builder setTitle(CharSequence sTitle)
        {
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

        /**
         * Builds one line for logs from the non-empty title and message joined by ", " and tidied.
         * For example, title "Error." and message "No file" give "Error., No file", which becomes
         * "Error. No file".
         */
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
        if (m_oBuilder == null)
        {
            // Made again by the framework: the same text, with a button that closes it
            m_oBuilder = new Builder(requireContext());
            m_oBuilder.setTitle(requireArguments().getString(s_sKeyTitle, "")).
                       setMessage(requireArguments().getString(s_sKeyMessage, "")).
                       setPositiveButton("Close", null);
        }
        AlertDialog oDialog = m_oBuilder.create();
        // Touches outside the dialog do not close it; it closes through its buttons.
        oDialog.setCanceledOnTouchOutside(false);
        return oDialog;
    }

    /** For the framework, which makes the fragment again after a rotation or a restore. */
    public AlertDialogFragment()
    {
    }

    /* package */ AlertDialogFragment(Builder oBuilder)
    {
        m_oBuilder = oBuilder;
        Bundle oArguments = new Bundle();
        // If no title was set, null is stored, and getString with a default turns it back into ""
        // when the dialog is rebuilt.
        oArguments.putString(s_sKeyTitle, oBuilder.m_sTitle);
        oArguments.putString(s_sKeyMessage, oBuilder.m_sMessage);
        setArguments(oArguments);
    }

    private static final String s_sKeyTitle = "dialog::title";
    private static final String s_sKeyMessage = "dialog::message";

    private Builder m_oBuilder;
}
