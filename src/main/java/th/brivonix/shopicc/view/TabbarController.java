/*
 * A custom tab bar view with three tabs: home, lucky draw and awards. When built, it inflates its
 * layout, hooks a click listener to each tab and highlights the tab that matches the hosting
 * activity. It finds that tab by comparing the context's class and, for the lucky draw activity,
 * its "intentName" extra. A tab click starts its target activity unless that page is already
 * showing. The lucky draw and awards tabs both open the same activity and differ only in the
 * extras they pass.
 */
package th.brivonix.shopicc.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import th.brivonix.shopicc.BaseCustomization;
import th.brivonix.shopicc.R;
import th.brivonix.shopicc.activity.CouponListActivity;
import th.brivonix.shopicc.activity.LuckyDrawActivity;
import th.brivonix.shopicc.utils.UrlUtils;

public class TabbarController extends LinearLayout {
	
	private RelativeLayout tabHome;
	private RelativeLayout tabLucky;
	private RelativeLayout tabAwards;
    /**
     * Kept from the constructor and later cast to Activity, so the view must be placed in an
     * activity for the highlight and click logic to work.
     */
    private Context context;
    private LinearLayout mainLayout;
    private LayoutInflater inflater;
    /**
     * The "intentName" extra values that tell the lucky draw and awards tabs apart.
     */
    private final String INTENTNAME_LUCKYDRAW="luckydraw";
    private final String INTENTNAME_AWARDS="awards";
	
	public TabbarController(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Every constructor ends here, so the tabs are wired whichever way the view is created,
        // from XML or from code.
        initLayout();
    }
	
	public TabbarController(Context context) {
        super(context);
        this.context = context;
        initLayout();
    }
	
	public TabbarController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initLayout();
    }
	
	private void initLayout()
	{
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing false keeps the inflater from attaching the layout itself, so the addView below
		// adds it exactly once.
		mainLayout = (LinearLayout)inflater.inflate(R.layout.view_tabbar, this,false);
		addView(mainLayout);
		
		this.tabHome = (RelativeLayout)mainLayout.findViewById(R.id.tabHome);
		this.tabLucky = (RelativeLayout)mainLayout.findViewById(R.id.tabLuckyDraw);
		this.tabAwards = (RelativeLayout)mainLayout.findViewById(R.id.tabAwards);
		this.tabHome.setOnClickListener(tabHomeOnClick);
		this.tabLucky.setOnClickListener(tabLuckyOnClick);
		this.tabAwards.setOnClickListener(tabAwardsOnClick);
		
		// Highlight the tab that belongs to the hosting activity
		if(CouponListActivity.class.toString().equals(this.context.getClass().toString())){
			this.tabHome.setBackgroundResource(R.color.background_tab_hl);
		}else if(LuckyDrawActivity.class.toString().equals(this.context.getClass().toString())){
			
			// Expects the lucky draw activity to carry an intentName extra; a value other than the
			// two constants leaves every tab unhighlighted.
			String intentName = ((Activity)this.context).getIntent().getStringExtra("intentName");
			if(intentName.equals(INTENTNAME_LUCKYDRAW))
				this.tabLucky.setBackgroundResource(R.color.background_tab_hl);
			else if(intentName.equals(INTENTNAME_AWARDS))
				this.tabAwards.setBackgroundResource(R.color.background_tab_hl);
			
			
		}
		
		
		
		
	}
	
	private OnClickListener tabHomeOnClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Comparing class names means only an exact CouponListActivity host counts as already
			// on the home page.
			if(!CouponListActivity.class.toString().equals(TabbarController.this.context.getClass().toString())){
				Intent i = new Intent(TabbarController.this.context,CouponListActivity.class);
				// With clear top, an existing home page in the back stack has the activities above
				// it closed instead of a second copy being stacked; no animation makes the tab
				// switch look instant.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
				TabbarController.this.context.startActivity(i);
			}
		
		}
	};
	
	private OnClickListener tabLuckyOnClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Open the lucky draw page unless it is already showing
			if( !LuckyDrawActivity.class.toString().equals(TabbarController.this.context.getClass().toString()) 
					|| !((Activity)TabbarController.this.context).getIntent().getStringExtra("intentName").equals(INTENTNAME_LUCKYDRAW)){
				
				// The OR above also lets the awards page, which is the same activity class, switch
				// to the lucky draw page by starting it with different extras.
				Intent i = new Intent(TabbarController.this.context,LuckyDrawActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
				// Fills the controller URL template with the device id from UrlUtils, so each
				// device gets its own page address.
				String controllerURL = String.format(BaseCustomization.LUCKY_CONTROLLER_URL,UrlUtils.getDeviceid(TabbarController.this.context));
				i.putExtra("intentName", INTENTNAME_LUCKYDRAW);
				i.putExtra("url", controllerURL);
				i.putExtra("informationURL", BaseCustomization.LUCKY_INFORMATION_URL);
				TabbarController.this.context.startActivity(i);
			}
			
			
		}
	};
	
	
	
	private OnClickListener tabAwardsOnClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Open the awards page unless it is already showing
			if( !LuckyDrawActivity.class.toString().equals(TabbarController.this.context.getClass().toString()) ||
					!((Activity)TabbarController.this.context).getIntent().getStringExtra("intentName").equals(INTENTNAME_AWARDS)){
				
				Intent i = new Intent(TabbarController.this.context,LuckyDrawActivity.class);
	        	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
				// Mirrors the lucky draw path, but uses the awards constants so the shared
				// activity loads the awards content.
				String controllerURL = String.format(BaseCustomization.AWARDS_CONTROLLER_URL,UrlUtils.getDeviceid(TabbarController.this.context));
				i.putExtra("intentName", INTENTNAME_AWARDS);
				i.putExtra("url", controllerURL);
				i.putExtra("informationURL", BaseCustomization.AWARDS_INFORMATION_URL);
				TabbarController.this.context.startActivity(i);
			}
			
		
		}
	};
	
	
	
	

}
