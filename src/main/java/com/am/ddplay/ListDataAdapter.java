/*
 * Feeds ListData rows to an Android list view and picks a layout by row type: page and file rows
 * share a title layout with an arrow shown only for pages, switch rows show a switch, and
 * footer-header rows show two optional texts. Registering a data set observer has no effect. Row
 * types the switch does not handle get a blank view, and positions past the end get null.
 */
package com.am.ddplay;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.TextView;

class ListDataAdapter implements ListAdapter
{
////////////////////////////////////////////////////////////////////////////////
// Variables  * V * A * R * I * A * B * L * E * S  ( protected )
////////////////////////////////////////////////////////////////////////////////

   protected Context m_oContext;

   protected LayoutInflater m_oLayoutInflater;

   /**
    * Rows by position, always read through getListItem, so an out-of-range position gives null
    * instead of an exception.
    */
   protected ListData m_aListData = new ListData();

////////////////////////////////////////////////////////////////////////////////
// * F * U * N * C * T * I * O * N * S  ( protected )
////////////////////////////////////////////////////////////////////////////////

   ListDataAdapter(Context p_oContext)
   {
   m_oContext = p_oContext;

   m_oLayoutInflater = LayoutInflater.from(m_oContext);
   }

////////////////////////////////////////////////////////////////////////////////
// * F * U * N * C * T * I * O * N * S  ( public )  ( ListAdapter )
////////////////////////////////////////////////////////////////////////////////

   @Override
   public boolean   areAllItemsEnabled(   ) { return false  ; } // Returning 'false' enables the use of isEnabled(...)

   @Override
   public boolean   isEmpty(              ) { return getCount() == 0; }

   /**
    * Observers are not kept, so nothing is notified when the data changes.
    */
   @Override
   public void      registerDataSetObserver  (DataSetObserver p_oDataSetObserver) { }

   @Override
   public void      unregisterDataSetObserver(DataSetObserver p_oDataSetObserver) { }

   @Override
   public int       getCount(              ) { return m_aListData.size( ); }

   @Override
   public Object    getItem (int p_nPosition) { return m_aListData.getListItem(p_nPosition); }

   /**
    * Positions past the end and the last-item row are disabled; every other row, footer-headers
    * included, reports enabled.
    */
   @Override
   public boolean   isEnabled (int p_nPosition)
   {
   final ListItem oListItem = m_aListData.getListItem(p_nPosition);

   return oListItem != null && ListItem.nTypeLastItem != oListItem.nType; // Last item is not enabled
   }

   /**
    * The row type is also the view type, so by the ListAdapter contract each type value must lie
    * from 0 to 5 to fit getViewTypeCount.
    */
   @Override
   public int       getItemViewType(int p_nPosition)
   {
   final ListItem oListItem = m_aListData.getListItem(p_nPosition);

   return oListItem != null ? oListItem.nType : ListItem.nTypeNone;
   }

   @Override
   public int       getViewTypeCount(      ) { return 6; }

   /**
    * Ids are positions and change when rows move, which hasStableIds reports as false.
    */
   @Override
   public long      getItemId(int p_nPosition) { return p_nPosition; }

   @Override
   public boolean   hasStableIds(          ) { return false; }

   /**
    * Reuses p_oConvertView when one is given; list views pass only a view of the same view type,
    * so each case can rely on the layout it inflates.
    */
   @Override
   public View      getView(int p_nPosition, View p_oConvertView, ViewGroup p_oViewParent)
   {
   final ListItem oListItem = m_aListData.getListItem(p_nPosition);

   if (oListItem != null)
      {
      switch (oListItem.nType)
        {
        // Types without a case, such as the last-item row, get a new empty View each time.
        default: return new View(m_oContext);

        case ListItem.nTypeCavePage:
        case ListItem.nTypeCaveFile:

            if (p_oConvertView == null) p_oConvertView = m_oLayoutInflater.inflate(R.layout.listitem_section_item, p_oViewParent, false);

            final TextView  oText = p_oConvertView.findViewById(R.id.listitem_tvTitle);
            final ImageView oIcon = p_oConvertView.findViewById(R.id.listitem_ivArrow);

            oText.setText(oListItem.sTitle1);
            // GONE rather than INVISIBLE, so file rows keep no space for the arrow.
            oIcon.setVisibility(ListItem.nTypeCavePage == oListItem.nType ? View.VISIBLE : View.GONE);

            return p_oConvertView;

        case ListItem.nTypeSwitch:

            if (p_oConvertView == null) p_oConvertView = m_oLayoutInflater.inflate(R.layout.listitem_switch, p_oViewParent, false);

            final Switch oSwitch = p_oConvertView.findViewById(R.id.listitem_swSwitch);

            // Set on every call, because a reused view still holds the previous row's switch
            // state.
            oSwitch.setChecked(oListItem.getChecked( ));
            oSwitch.setText   (oListItem . sTitle1   );

            return p_oConvertView;

        case ListItem.nTypeFooterHeader:

            if (p_oConvertView == null) p_oConvertView = m_oLayoutInflater.inflate(R.layout.listitem_footer_header, p_oViewParent, false);

            p_oConvertView.setOnClickListener(null);

            final TextView oFooter = p_oConvertView.findViewById(R.id.listitem_tvFooter);
            final TextView oSpacer = p_oConvertView.findViewById(R.id.listitem_tvSpacer);
            final TextView oHeader = p_oConvertView.findViewById(R.id.listitem_tvHeader);

            oFooter.setText      (oListItem.sTitle1       );
            // Each text is hidden when empty, so a row with only a header shows no blank footer
            // line; the header is shown in upper case, e.g. Options becomes OPTIONS.
            oFooter.setVisibility(oListItem.sTitle1.isEmpty() ? View.GONE : View.VISIBLE);
            oHeader.setText      (oListItem.sTitle2.toUpperCase( )        );
            oHeader.setVisibility(oListItem.sTitle2.isEmpty() ? View.GONE : View.VISIBLE);

            return p_oConvertView;
        }
      }

   // Positions past the end give null.
   return null;
   }
}
