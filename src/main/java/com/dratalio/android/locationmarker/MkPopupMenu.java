/*
 * Builds and shows a focusable popup menu whose content is either a vertical LinearLayout made in
 * code or an inflated layout that holds a view named rootContainer. Items are inflated from item
 * layouts, given a click listener and a tag, added to that container and kept in a list so they
 * can be found again by tag or by position. Showing measures the content, then posts the real
 * showAtLocation call 100 ms later on a Handler.
 */
package com.dratalio.android.locationmarker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * <PRE>
 *  Drop down menu for android.
 * </PRE>
 */
public class MkPopupMenu {
    private static final String TAG = "MkPopupMenu___";

    private final Context context;
    /**
     * One window for the menu's whole life; it is created here and only shown or dismissed
     * afterwards.
     */
    private final PopupWindow popupWindow;
    /**
     * contentView is what the window displays and rootContainerView is where items go; with the
     * default layout both refer to the same LinearLayout.
     */
    private final View contentView;
    private final View rootContainerView;
    /**
     * Items added through addItem, in insertion order, so findByIndex(0) returns the first item
     * added.
     */
    private final ArrayList<View> itemsList;


    /** Creates the context menu
     *
     * @param context application context.
     * @param resourceId layout's layout ID. If 0, PopupWindow 
     * creates LinearLayout as root element and add child elements
     * inside it by call to the "addItem()".
     * 
     * If the resourceId not 0, calss should use "findViewById()" for
     * access to the internal layout's elements.
     */    
    public MkPopupMenu (Context context, int resourceId) {
        this.context = context;
        popupWindow = new PopupWindow (context);


        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);


        // Full transparent background
        popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getApplicationContext().getResources(), Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888)));
        popupWindow.setOutsideTouchable(false);
            
        // A resourceId of 0 selects the built-in vertical LinearLayout, which then serves as both
        // the window content and the item container.
        if (resourceId == 0) {
            LinearLayout root = new LinearLayout (context);
            contentView = root;
            root.setOrientation(LinearLayout.VERTICAL);
            rootContainerView = root;   // LinearLayout
        } else {
            contentView = ((LayoutInflater) context
                .getSystemService (Context.LAYOUT_INFLATER_SERVICE))
                .inflate (resourceId, null);    
                    
            // The container is looked up by resource name at run time; getIdentifier returns 0
            // when the package defines no id named rootContainer, and that case becomes the
            // exception below.
            final int rootContainerId = context.getResources()
                .getIdentifier ("rootContainer", "id", context.getPackageName());    
                
            if (rootContainerId == 0) {
                throw new RuntimeException (context.toString() + " Layout must be or contain layout with ID 'rootContainer'");
            }
            
            rootContainerView = contentView.findViewById (rootContainerId);  // Container layout ("rootContainer")
        }


        popupWindow.setContentView (contentView);
        itemsList = new ArrayList<View>();
    }


    /** Creates the context menu
     *
     * @param context application context.
     */    
    public MkPopupMenu (Context context) { 
        this (context, 0); 
    }


    public void show (final int x, final int y, final int gravity) {
        final View parent = popupWindow.getContentView();
                
        // UNSPECIFIED lets the content take its natural size; the size is not used for placement.
        parent.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        
        // The Handler binds to the calling thread's Looper, so show must run on a thread that has
        // one, normally the UI thread; the window appears about 100 ms later, with x and y read
        // relative to gravity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MkPopupMenu.this.popupWindow != null) {
                    MkPopupMenu.this.popupWindow.showAtLocation (parent, 
                        gravity, x, y);
                }
            }
        }, 100);
        
    }


    /**
     * Passes NO_GRAVITY, so placement rests on x and y alone.
     */
    public void show (int x, int y) { show (x, y, Gravity.NO_GRAVITY); }
    /**
     * Places the menu by gravity alone with a zero offset, for example Gravity.CENTER to center
     * it.
     */
    public void show (int gravity) { show (0, 0, gravity); }


    /**
     * Aligns the menu's bottom-right corner with the bottom-right of the anchor's visible
     * rectangle on screen, so the menu extends up and to the left from there.
     */
    public void show (View anchor) {

        Rect anchorRect = new Rect();
        anchor.getGlobalVisibleRect (anchorRect);
        
        float anchorRight = anchorRect.right;
        float anchorBottom = anchorRect.bottom;
        
               
        this.contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int contentViewWidth = this.contentView.getMeasuredWidth();
        int contentViewHeight = this.contentView.getMeasuredHeight();

        // Example: an anchor whose visible rectangle ends at right 500 and bottom 800, with
        // content measured 200 wide and 300 high, gives x = 300 and y = 500; the values go
        // negative when the menu is larger than the space left of or above that corner.
        int dx =  Math.round(anchorRight) - contentViewWidth;
        int dy = Math.round(anchorBottom) - contentViewHeight;
        
        show (dx, dy);
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    // This methods for using with default root container.
    // See constructor description.
    public void addItem (View item) {
        ((LinearLayout) rootContainerView).addView (item);
        // Recording the item makes it reachable through findByTag and findByIndex; the cast on the
        // line above requires rootContainerView to be a LinearLayout, so a rootContainer of
        // another type fails with ClassCastException.
        itemsList.add (item);
    }

    /**
     * Passing 0 as the text or image resource leaves that view of the item layout as it is.
     */
    public void addItem (int itemLayoutId, int textResourceId, int imageResourceId, Object tag, View.OnClickListener listener) {
        addItem (resourceContainer (itemLayoutId, textResourceId, imageResourceId, tag, listener));
    }

    /**
     * The item layout is used as it stands, with no text, image or tag set.
     */
    public void addItem (int itemLayoutId,  View.OnClickListener listener) {
        addItem (resourceContainer (itemLayoutId, 0, 0, null, listener));
    }

    public void addItem (int itemLayoutId, Object tag, View.OnClickListener listener) {
        addItem (resourceContainer (itemLayoutId, 0, 0, tag, listener));
    }


    // Create menu item from the resource with text and image
    private View resourceContainer (int itemLayoutId, int textResourceId, int imageResourceId, Object tag, View.OnClickListener listener) {
    
        // Inflated without a parent, so layout_ attributes on the item layout's root are not
        // applied; the container supplies default params when the item is added.
        View item = ((LayoutInflater) context
                    .getSystemService (Context.LAYOUT_INFLATER_SERVICE))
                    .inflate (itemLayoutId, null);
        
        // A clickable root lets the listener fire on a tap anywhere on the item.
        item.setClickable (true);
        item.setOnClickListener (listener);
        item.setTag (tag);
            
        if (textResourceId != 0) {
            // Text and image views are resolved by the fixed names itemText and itemImage, so any
            // item layout used with a non-zero text or image resource must define views with those
            // ids.
            final int textViewId = context.getResources().getIdentifier ("itemText", "id", context.getPackageName());    
            if (textViewId == 0) { throw new RuntimeException (context.toString() + " TextView ID must be 'itemText'"); }
            ((TextView)(item.findViewById (textViewId))).setText (textResourceId);  
        }
        
        if (imageResourceId != 0) {
            final int imageViewId = context.getResources().getIdentifier ("itemImage", "id", context.getPackageName());    
            if (imageViewId == 0) { throw new RuntimeException (context.toString() + " ImageView ID must be 'itemImage'"); }
            ((ImageView) item.findViewById (imageViewId)).setImageResource (imageResourceId);
        }
        
        return item;
    }


    public View findByTag (Object tag) {
        for (int i = 0; i < itemsList.size(); i++) {
            View item = itemsList.get (i);
            // Tags are compared by reference, not equals, so the same object given to addItem must
            // be passed here; the first match wins and null means no item matched.
            if (item.getTag() == tag) { return item; }
        }
        
        return null;
    }


    public View findByIndex (int index) {
        // Index follows addItem order; an index outside 0..size-1 throws
        // IndexOutOfBoundsException.
        return itemsList.get (index);
    }
    
    
    // Create Simple menu item
    private View simpleItem() {
        // Builds a fixed sample item: the app icon beside the text "hello", laid out horizontally
        // and centered vertically.
        LinearLayout item = new LinearLayout (context);

        item.setOrientation (LinearLayout.HORIZONTAL);
        item.setGravity (Gravity.CENTER_VERTICAL);
        item.setClickable (true);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

        item.setLayoutParams (params);

        ImageView image = new ImageView (context);        
        image.setImageResource (R.mipmap.ic_launcher);
        item.addView (image);

        TextView text = new TextView (context);        
        text.setText ("hello");
        item.addView (text);

        return item;
    }
}
