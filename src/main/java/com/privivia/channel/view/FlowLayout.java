/*
 * Wraps children into rows as wide as the container. onMeasure measures each child, fills Line
 * objects left to right with a fixed horizontal gap, and records them in lines. onLayout then
 * stacks those rows top to bottom with a fixed vertical gap. Every row but the last is stretched
 * so its children share the leftover width, while the last row stays packed to the left. onLayout
 * depends on the rows built by the latest onMeasure.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.privivia.channel.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 流式布局
 */
public class FlowLayout extends ViewGroup {

	private List<Line> lines = new ArrayList<Line>();
	/**
	 * Class-wide gaps computed once when the class is initialised; measuring and both layout modes
	 * share them.
	 */
	private static final int horizontalSpacing = AppUtils.dpToPxDefault(15);
	private static final int verticalSpacing = AppUtils.dpToPxDefault(10);
	private int currentLineWidth;
	private Line currentLine;

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Reset first so a repeated measure pass does not append rows twice.
		lines.clear();
		currentLine = null;
		currentLineWidth = 0;

		int selfAvaliableWidth;// 自己的测量可用宽度,这里不考虑自己的padding
		int selfAvaliableHeight;

		int selfMeasureWidth;// 自己测量的宽度
		int selfMeasureHeight;

		// 测量模式
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// 尺寸
		int widthSize = MeasureSpec.getSize(widthMeasureSpec)
				- getPaddingLeft() - getPaddingRight();
		int heightSize = MeasureSpec.getSize(heightMeasureSpec)
				- getPaddingBottom() - getPaddingTop();
		// 定义实际使用的模式,这里把精确模式改成最大模式,不考虑自己的padding,因为这里的宽高不表示自己测量的宽高值
		widthMode = widthMode == MeasureSpec.EXACTLY ? MeasureSpec.AT_MOST : widthMode;
		heightMode = heightMode == MeasureSpec.EXACTLY ? MeasureSpec.AT_MOST : heightMode;

		selfAvaliableWidth = widthSize;
		selfAvaliableHeight = heightSize;

		int childWidthSpec = MeasureSpec.makeMeasureSpec(selfAvaliableWidth, widthMode);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(selfAvaliableHeight,heightMode);

		currentLine = new Line();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);// 测量子View,传入父布局给的MeasureSpec模式和可用尺寸
			int childWidth = child.getMeasuredWidth();// 测量后的尺寸
			currentLineWidth += childWidth;// 测量一个评论Tips后,放在一行中,累加到行宽
			// Example with 300 px available and a 15 px gap: widths 100, 100, 100 run the total to
			// 100 then 115, then 215 then 230. Adding the third gives 330, which exceeds 300, so
			// the third child opens a new row at width 100.
			if (currentLineWidth <= selfAvaliableWidth) {// 当前行放的下
				currentLine.addChild(child);// 把当前评论Tips 存放到当前行中
				currentLineWidth += horizontalSpacing;// 行宽外加一个横向间距
				// If even the trailing gap does not fit, the row closes now and the next child
				// starts a fresh one.
				if (currentLineWidth > selfAvaliableWidth) {// 超出宽度,则折行
					startNewLine();
				}
			} else {// 当前行放不下
				startNewLine();// 折行
				currentLineWidth += childWidth;// 行宽累加
				currentLine.addChild(child);// 把当前评论Tips 存放到当前行中
			}
		}
		// startNewLine always swaps in a new Line, so the current row is never in lines here and
		// is always added. With no children it is one empty row of height 0.
		if (!lines.contains(currentLine)) {
			lines.add(currentLine);
		}

		int allLineHeight = 0;
		for (int i = 0; i < lines.size(); i++) {
			allLineHeight += lines.get(i).getHeight();// 累加行高
		}
		// n rows carry n - 1 vertical gaps, so a single row adds none.
		allLineHeight += (lines.size() - 1) * verticalSpacing;

		// The width always fills the available width plus padding, whatever the children need.
		selfMeasureWidth = selfAvaliableWidth + getPaddingRight() + getPaddingLeft();// 自己的宽度(考虑父布局的MeasureSpec和padding)
		selfMeasureHeight = allLineHeight + getPaddingBottom() + getPaddingTop();// 自己的高度(容器高度)(考虑父布局的MeasureSpec和padding)
		setMeasuredDimension(selfMeasureWidth, selfMeasureHeight);
	}

	private void startNewLine() {
		lines.add(currentLine);
		currentLine = new Line();
		currentLineWidth = 0;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {// 子View的坐标相对于本布局,只需从padding处开始
		int curl = getPaddingLeft();// 当前坐标
		int curt = getPaddingTop();
		for (int i = 0; i < lines.size(); i++) {
			Line line = lines.get(i);
			if (i == lines.size() - 1) {
				line.layoutPacked(curl, curt);
			} else {
				line.layoutSpread(curl, curt);
			}
			curt = curt + line.getHeight() + verticalSpacing;// Y坐标累加高度(一行的高度)
		}
	}

	class Line { // 描述一行
		List<View> children = new ArrayList<>(); // 当前行的子View
		int height;
		int usedWidth = 0;

		public void addChild(View view) {
			children.add(view);
			usedWidth += view.getMeasuredWidth();// 当前行的宽度,即所有子View宽度累加
			// Row height is the tallest child's measured height.
			if (height < view.getMeasuredHeight()) {// 取子评论Tips测量的最大高度作为行高
				height = view.getMeasuredHeight();
			}
		}

		public int getHeight() {
			return height;
		}

		/**
		 * Shares the leftover inner width evenly and stretches each child by that share. With no
		 * padding, an inner width of 300, children 100 and 100 and a 15 px gap, the leftover 85
		 * gives 42.5 each. The first child spans 0 to 142, and the second starts at 157 and ends
		 * at 299.
		 */
		public void layoutSpread(int left, int top) { // 当前行不是最后一行
			float trimAverageWidth = (getMeasuredWidth() - getPaddingLeft() -  getPaddingRight() - usedWidth - (children.size() - 1) *  horizontalSpacing) * 1.0f / children.size();
			for (int i = 0; i < children.size(); i++) {
				View child = children.get(i);
				child.layout(left, top, (int) (left + child.getMeasuredWidth() + trimAverageWidth), top + child.getMeasuredHeight());
				left = (int) (left + child.getMeasuredWidth() + horizontalSpacing + trimAverageWidth);
			}
		}

		public void layoutPacked(int left, int top) { // 当前行是最后一行
			for (int i = 0; i < children.size(); i++) {
				View child = children.get(i);
				child.layout(left, top, left + child.getMeasuredWidth(), top+ child.getMeasuredHeight());
				left += child.getMeasuredWidth() + horizontalSpacing;
			}
		}
	}
}
