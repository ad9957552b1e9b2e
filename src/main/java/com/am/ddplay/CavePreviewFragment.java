/*
 * Shows one cave's preview image, in colour if the cave is unlocked and in grey if not. The
 * package constructor keeps the cave and also stores it in the arguments as a parcel. A fragment
 * the framework makes again through the public no-argument constructor therefore reads the same
 * cave back in onCreateView.
 */
package com.am.ddplay;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public class CavePreviewFragment extends Fragment
{
    @Override
    public View onCreateView(
        LayoutInflater oInflater, ViewGroup oContainer, Bundle oSavedInstanceState)
    {
        // A fragment that the framework made again finds its cave in the arguments
        if (m_oCave == null && getArguments() != null)
        {
            m_oCave = getArguments().getParcelable(CavePreviewActivity.sKeyParcelCave);
        }
        // Inflate the layout for this fragment
        View oView = oInflater.inflate(R.layout.fragment_cave_preview, oContainer, false);

        // Assigns the image view and logs if the layout lacks it.
        Assert.Check(
            m_oImageView = oView.findViewById(R.id.cave_preview_imageView));

        if (m_oCave != null)
        {
            Bitmap pBitmap = m_oCave.getPreviewBitmap();
            if (pBitmap != null)
            {
                // A new ColorMatrix is the identity, so unlocked caves keep their colours and only
                // locked ones lose saturation.
                ColorMatrix pColorMatrix = new ColorMatrix();
                if (!m_oCave.isUnlocked())
                {
                    pColorMatrix.setSaturation(0.0f); //0 = gray
                }
                ColorMatrixColorFilter pFilter = new ColorMatrixColorFilter(pColorMatrix);
                m_oImageView.setColorFilter(pFilter);
                m_oImageView.setImageBitmap(pBitmap);
            } else
            {
                Assert.False();
            }
        } else
        {
            // With no cave, the view is returned with an empty image.
            Assert.False();
        }
        return oView;
    }

    private ImageView m_oImageView;
    private PlayContext.Cave m_oCave;

    /** For the framework, which makes the fragment again after a rotation or a restore. */
    public CavePreviewFragment()
    {
    }

    /* package */ CavePreviewFragment(PlayContext.Cave oCave)
    {
        m_oCave = oCave;
        // A null cave is logged here and again in onCreateView.
        Assert.Check(m_oCave);
        Bundle oArguments = new Bundle();
        oArguments.putParcelable(CavePreviewActivity.sKeyParcelCave, oCave);
        setArguments(oArguments);
    }
}
