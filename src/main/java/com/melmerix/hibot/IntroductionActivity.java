/*
 * Guide screen showing four inflated pages in a ViewPager, with dot indicators tracking the page
 * and an Enjoy button that appears only on the last page. Both page callbacks go through setDots,
 * which keeps current pointing at the single enabled dot; the button opens MainSceneActivity and
 * closes this activity.
 */
package com.melmerix.hibot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melmerix.adapter.GuideAdapter;
import com.melmerix.scene.MainSceneActivity;

import java.util.ArrayList;
import java.util.List;

public class IntroductionActivity extends Activity implements ViewPager.OnPageChangeListener {

	private ViewPager viewPager;
	private GuideAdapter adapter;
	private List<View> viewList;

	private View Layout1;
	private View Layout2;
	private View Layout3;
	private View Layout4;

	private ImageView[] dots;
	/**
	 * Must not exceed the number of children in ll, since each is cast to ImageView and enabled or
	 * disabled; pages past it are ignored by setDots.
	 */
	final int dotNumber = 4; 
	Button btnEnjoy;

	private int current;  

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduction);

		LayoutInflater lf				=	getLayoutInflater();
		Layout1							=	lf.inflate(R.layout.intro_layout1, null);
		Layout2							=	lf.inflate(R.layout.intro_layout2, null);
		Layout3							=	lf.inflate(R.layout.intro_layout3, null);
		Layout4							=	lf.inflate(R.layout.intro_layout4, null);

		viewList	=	new ArrayList<View>();
		viewList.add(Layout1);
		viewList.add(Layout2);
		viewList.add(Layout3);
		viewList.add(Layout4);

		viewPager		=	(ViewPager)	findViewById(R.id.view_pager);
		adapter			=	new	GuideAdapter(viewList);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
		LinearLayout ll	=	(LinearLayout)findViewById(R.id.ll);

		dots	=	new	ImageView[dotNumber];
		for	(int	i	=	0; i <	dotNumber;	i++)	{
			dots[i] =	(ImageView)	ll.getChildAt(i);
			dots[i].setEnabled(false);	
			dots[i].setTag(i);
		}

		current	=	0;
		dots[current].setEnabled(true);

		btnEnjoy	=	(Button)	findViewById(R.id.Enjoy);
		// Hidden until setDots reaches the last page.
		btnEnjoy.setVisibility(View.GONE);
		btnEnjoy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { 

				Intent intent =	new	Intent();
				intent.setClass(IntroductionActivity.this,	MainSceneActivity.class);	
				startActivity(intent); 

				// Finishing removes the guide from the back stack, so Back from the main scene
				// does not return here.
				IntroductionActivity.this.finish();

			}
		});

	}
	@Override
	public void	onPageScrollStateChanged(int	state)	{
	}
	@Override
	public void	onPageScrolled(int	position,	float	positionOffset,	int	positionOffsetPixels)	{
		// While dragging, position is the page at the left edge of the view, so the dots can
		// change before the page settles.
		setDots(position);
	}
	@Override
	public void	onPageSelected(int	position)	{ 
		setDots(position);
	}

	private	void	setDots(int	position)	{
		// Out-of-range positions and the page already marked are ignored, so the dot array is
		// never indexed past dotNumber - 1.
		if	(position	<0	||	position	>	dotNumber	-	1	||	current	==	position)	{
			return;
		}

		dots[position].setEnabled(true);
		dots[current].setEnabled(false);
		current	=	position;
		// Example: reaching page 3 shows the button, and scrolling back to page 2 hides it again.
		if(position == dotNumber-1)
			btnEnjoy.setVisibility(View.VISIBLE);
		else
				btnEnjoy.setVisibility(View.GONE);

	}
}
