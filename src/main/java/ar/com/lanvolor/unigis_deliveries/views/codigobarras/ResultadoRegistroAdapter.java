/*
 * Feeds a ListView with registration strings, one row per entry. Each row is black unless the same
 * string also appears in a second "wrong" list, in which case it is red. setItems replaces both
 * lists by copying the caller's contents, so later changes to the caller's lists don't appear. It
 * does not call notifyDataSetChanged, so the caller must refresh the list.
 */
package ar.com.lanvolor.unigis_deliveries.views.codigobarras;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ar.com.lanvolor.unigis_deliveries.R;

import java.util.ArrayList;
import java.util.List;

public class ResultadoRegistroAdapter extends BaseAdapter {

   private final List<String> mItems = new ArrayList<String>();
   private final List<String> mItemsWrong = new ArrayList<String>();
   private final LayoutInflater inflater;

  public void setItems(List<String> data, List<String> dataWrong) {
		mItems.clear();
		mItems.addAll(data);
		mItemsWrong.clear();
		mItemsWrong.addAll(dataWrong);
	}



   public ResultadoRegistroAdapter(Activity activity) {
      inflater = (LayoutInflater)activity.getSystemService(
         Activity.LAYOUT_INFLATER_SERVICE);
   }

   public int getCount() {
      return mItems.size();
   }

   public Object getItem(int position) {
      return  mItems.get(position);
   }

   public long getItemId(int position) {
      return position;
   }

   public View getView(int position, View convertView, ViewGroup parent) {
      // Reused rows come back with whatever color they had before.
      View view = convertView != null
         ? convertView
         : inflater.inflate(
            R.layout.item_resultado_registro,
            null);
      
      String reg = mItems.get(position);

      TextView registro = (TextView)view.findViewById(R.id.registro);

      registro.setText(reg);
		// Reset to black first, because a recycled row may still be red from an earlier entry.
		registro.setTextColor(Color.BLACK);

		// entries marked as wrong are shown in red
		for (String regWrong : mItemsWrong){

			// Matching uses equals, so only exact strings turn red; a string listed twice as wrong
			// simply sets red again.
			if (regWrong.equals(reg)){
				registro.setTextColor(Color.RED);
			}

		}

      return view;
   }

   
   
   
   
}
