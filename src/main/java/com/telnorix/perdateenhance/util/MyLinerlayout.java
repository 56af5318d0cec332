/*
 * Arranges children in left-to-right rows that wrap when the row fills the available width.
 * onMeasure measures each child unconstrained, works out its rectangle and stores it in childRects
 * keyed by the child view; onLayout then places children from that table. Children with no table
 * entry are not laid out, so measuring must come before layout. Children in a row are spaced 8
 * pixels apart and rows 5 pixels apart.
 */
package com.telnorix.perdateenhance.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Hashtable;

public class MyLinerlayout extends LinearLayout{
	int curLeft,curRight,rowTop,rowBottom;
	Hashtable childRects=new Hashtable();

	public MyLinerlayout(Context context) {
		super(context);
	}
	public MyLinerlayout(Context context,int LinearLayout,int direction) {
		super(context);
	}
	public MyLinerlayout(Context context,AttributeSet attr) {
		super(context,attr);
	}
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int childCount = getChildCount();
        curLeft=0;
        curRight=0;
        rowTop=5;
        rowBottom=0;
        int lastRowFirstIndex=0;
        int rowWidthAcc=0;
        int prevRowTop=0;
        int rowMaxHeight=0;
        for (int i=0;i<childCount;i++)
        {
            //获取当前子View
            View v = getChildAt(i);
            // A spec of 0 is UNSPECIFIED with size 0, so each child reports its natural size.
            v.measure(0, 0);
           
            //获取当前View的宽和高
            int childWidth = v.getMeasuredWidth();
            int childHeight = v.getMeasuredHeight();
            
            //累加父控件已经占用的宽度
            
            rowWidthAcc+=childWidth;
            
            //判断是否需要换到下一行显示
            ChildRect newRect=new ChildRect();
            curLeft=computeChildLeft(i-lastRowFirstIndex,i);
            curRight=curLeft+v.getMeasuredWidth();
            
            
            // The sum counts child widths only, not the 8-pixel gaps or padding: with width 300
            // and children 100, 100, 120, the third brings the sum to 320 and starts a new row at
            // left 0.
            if ((rowWidthAcc)>=parentWidth){
            	
            	curLeft=0;
            	curRight=curLeft+v.getMeasuredWidth();
            	// The new row top is the previous row top plus that row's tallest child height plus 5.
            	rowTop=prevRowTop+rowMaxHeight+5;	
            	rowMaxHeight=0;
            	rowWidthAcc=childWidth;
            	lastRowFirstIndex=i;
            }
         
          	rowBottom=rowTop+v.getMeasuredHeight();
          	prevRowTop=rowTop;
          	rowMaxHeight=Math.max(rowMaxHeight,childHeight);

            newRect.left=curLeft;
            // Children are drawn 3 pixels below the row top, while the bottom stays at rowTop plus
            // height.
            newRect.top=rowTop+3;
            newRect.right=curRight;
            newRect.bottom=rowBottom;
            childRects.put((View)v, newRect);
            
        }
        // The height is the bottom of the last child measured.
        this.setMeasuredDimension(parentWidth, rowBottom);
    }

    private class ChildRect{
    	int left,top,right,bottom;
    }
    
    
 @Override
 protected LayoutParams generateDefaultLayoutParams()
 {
	 LayoutParams para=new LayoutParams(0,0);
	 return para;
 }
 
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	int childCount = this.getChildCount();
 
    	for (int i=0;i<childCount;i++)
    	{
    		View child=this.getChildAt(i);
    		ChildRect childRect=(ChildRect)childRects.get(child);
            if (childRect!=null){
            	child.layout(childRect.left, childRect.top, childRect.right, childRect.bottom);
            }
    	}
          
    }
    
    //递归累加同一行中前面各子View的宽度和间距，得到当前子View的左边位置
    public int computeChildLeft(int childIndex,int indexBase)
    {
    	
       if (childIndex>0){
    	View previousChild=this.getChildAt(indexBase-1);
    	int previousLeft=computeChildLeft(childIndex-1,(indexBase-1));
    	int previousRight=previousLeft+previousChild.getMeasuredWidth()+8;
    	return previousRight;
    	
    	 
       }else{
    	   return this.getPaddingLeft();
  	 
       }
    	
    }

}
