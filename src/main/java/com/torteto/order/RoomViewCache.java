/*
 * Keeps a row's base view and finds its orderRoomItemView layout on the first getLLView call,
 * returning that same reference on later calls.
 */
package com.torteto.order;

import android.view.View;
import android.widget.LinearLayout;

import com.torteto.jkys.R;

public class RoomViewCache { 
    private View baseView; 
    private LinearLayout orderRoomItemView; 

    public RoomViewCache(View baseView) { 
            this.baseView = baseView; 
    } 

    public LinearLayout getLLView(){ 
	    if(orderRoomItemView == null){ 
	            orderRoomItemView = (LinearLayout)baseView.findViewById(R.id.orderRoomItemView); 
	    } 
	    return orderRoomItemView; 
    } 
}
