/*
 * Shows a doctor's weekly clinic schedule as a 7-by-3 grid of check marks (Monday to Sunday;
 * morning, afternoon, evening) and either saves it or hands a readable summary back to the caller.
 * The grid state lives only in the visibility of the 21 check ImageViews: setUpView writes it from
 * ClientManager's cached 21-character '0'/'1' string, and getClinicTimeString reads it back into
 * the same format. The boolean intent extra "select" picks the mode: when false, cells toggle and
 * Save submits the string through ClientManager; when true, the grid is read-only and Save returns
 * generateSelectString's text as the "clinic_time" result. The progress bar's visibility serves as
 * the busy flag for both network calls.
 */
package com.sydenix.ubreath.doctor.selfinfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;

public class ClinicTimeActivity extends BaseActivity{
	private ImageView backImageView;
	private TextView saveTextView;
	private ProgressBar waittingProgressBar;
	/**
	 * Last schedule string read from ClientManager by setUpView; after the length check there it
	 * always has at least 21 characters.
	 */
	private String mClinicTime = null;
	
	/**
	 * Tappable cell containers; the toggle listener expects each one's first child to be the
	 * matching check ImageView below.
	 */
	private View monAMLayout;
	private View monPMLayout;
	private View monEVLayout;
	private View tueAMLayout;
	private View tuePMLayout;
	private View tueEVLayout;
	private View wedAMLayout;
	private View wedPMLayout;
	private View wedEVLayout;
	private View thuAMLayout;
	private View thuPMLayout;
	private View thuEVLayout;
	private View friAMLayout;
	private View friPMLayout;
	private View friEVLayout;
	private View satAMLayout;
	private View satPMLayout;
	private View satEVLayout;
	private View sunAMLayout;
	private View sunPMLayout;
	private View sunEVLayout;
	/**
	 * Check marks whose VISIBLE or INVISIBLE state is the schedule itself; index order per day is
	 * morning, afternoon, evening.
	 */
	private ImageView monAMImageView;
	private ImageView monPMImageView;
	private ImageView monEVImageView;
	private ImageView tueAMImageView;
	private ImageView tuePMImageView;
	private ImageView tueEVImageView;
	private ImageView wedAMImageView;
	private ImageView wedPMImageView;
	private ImageView wedEVImageView;
	private ImageView thuAMImageView;
	private ImageView thuPMImageView;
	private ImageView thuEVImageView;
	private ImageView friAMImageView;
	private ImageView friPMImageView;
	private ImageView friEVImageView;
	private ImageView satAMImageView;
	private ImageView satPMImageView;
	private ImageView satEVImageView;
	private ImageView sunAMImageView;
	private ImageView sunPMImageView;
	private ImageView sunEVImageView;
	/**
	 * True when the caller opened this screen in read-only pick mode through the "select" extra.
	 */
	private boolean mSelect = false;
	
	/**
	 * Views must be bound before initOnAction attaches listeners and before initData renders into
	 * them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clinic_time);
		
		initView();
		initOnAction();
		initData();
	}
	
	private void initView(){
		backImageView = (ImageView)findViewById(R.id.iv_back);
		saveTextView = (TextView)findViewById(R.id.tv_save);
		
		monAMLayout = findViewById(R.id.fl_mon_am);
		monPMLayout= findViewById(R.id.fl_mon_pm);
		monEVLayout = findViewById(R.id.fl_mon_ev);
		tueAMLayout = findViewById(R.id.fl_tue_am);
		tuePMLayout = findViewById(R.id.fl_tue_pm);
		tueEVLayout = findViewById(R.id.fl_tue_ev);
		wedAMLayout = findViewById(R.id.fl_wed_am);
		wedPMLayout = findViewById(R.id.fl_wed_pm);
		wedEVLayout = findViewById(R.id.fl_wed_ev);
		thuAMLayout = findViewById(R.id.fl_thu_am);
		thuPMLayout = findViewById(R.id.fl_thu_pm);
		thuEVLayout = findViewById(R.id.fl_thu_ev);
		friAMLayout = findViewById(R.id.fl_fri_am);
		friPMLayout = findViewById(R.id.fl_fri_pm);
		friEVLayout = findViewById(R.id.fl_fri_ev);
		satAMLayout = findViewById(R.id.fl_sat_am);
		satPMLayout = findViewById(R.id.fl_sat_pm);
		satEVLayout = findViewById(R.id.fl_sat_ev);
		sunAMLayout = findViewById(R.id.fl_sun_am);
		sunPMLayout = findViewById(R.id.fl_sun_pm);
		sunEVLayout = findViewById(R.id.fl_sun_ev);
		
		monAMImageView = (ImageView)findViewById(R.id.iv_mon_am);
		monPMImageView = (ImageView)findViewById(R.id.iv_mon_pm);
		monEVImageView = (ImageView)findViewById(R.id.iv_mon_ev);
		tueAMImageView = (ImageView)findViewById(R.id.iv_tue_am);
		tuePMImageView = (ImageView)findViewById(R.id.iv_tue_pm);
		tueEVImageView = (ImageView)findViewById(R.id.iv_tue_ev);
		wedAMImageView = (ImageView)findViewById(R.id.iv_wed_am);
		wedPMImageView = (ImageView)findViewById(R.id.iv_wed_pm);
		wedEVImageView = (ImageView)findViewById(R.id.iv_wed_ev);
		thuAMImageView = (ImageView)findViewById(R.id.iv_thu_am);
		thuPMImageView = (ImageView)findViewById(R.id.iv_thu_pm);
		thuEVImageView = (ImageView)findViewById(R.id.iv_thu_ev);
		friAMImageView = (ImageView)findViewById(R.id.iv_fri_am);
		friPMImageView = (ImageView)findViewById(R.id.iv_fri_pm);
		friEVImageView = (ImageView)findViewById(R.id.iv_fri_ev);
		satAMImageView = (ImageView)findViewById(R.id.iv_sat_am);
		satPMImageView = (ImageView)findViewById(R.id.iv_sat_pm);
		satEVImageView = (ImageView)findViewById(R.id.iv_sat_ev);
		sunAMImageView = (ImageView)findViewById(R.id.iv_sun_am);
		sunPMImageView = (ImageView)findViewById(R.id.iv_sun_pm);
		sunEVImageView = (ImageView)findViewById(R.id.iv_sun_ev);
		
		waittingProgressBar = (ProgressBar)findViewById(R.id.pb_waitting);
	}
	
	private void initOnAction(){
		backImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ClinicTimeActivity.this.finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		
		// Read here as well as in initData because initOnAction runs first and needs the mode to
		// decide which listeners to attach.
		mSelect = getIntent().getBooleanExtra("select",false);
		saveTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// In pick mode the result is the text from generateSelectString, not the
				// 21-character code, and nothing is sent to the server.
				if(mSelect == true){
					String clinicTimeStr = generateSelectString();
					Intent data = new Intent();
					data.putExtra("clinic_time", clinicTimeStr);
					setResult(RESULT_OK,data);
					
					ClinicTimeActivity.this.finish();
					overridePendingTransition(R.anim.backin, R.anim.backout);
				}else{
					submitClinicTimes();
				}
			}
		});
		
		// Cell listeners are attached only in edit mode, so in pick mode taps do nothing and the
		// grid only shows the loaded schedule.
		if(mSelect == false){
			OnClickListener listener = new OnClickListener() {

				@Override
				public void onClick(View view) {
					// Relies on the layout: the clicked cell must be a ViewGroup whose child 0 is
					// its check ImageView, otherwise the casts fail.
					ViewGroup parent = (ViewGroup)view;
					ImageView checkImageView = (ImageView)parent.getChildAt(0);
					// Toggles between VISIBLE and INVISIBLE; INVISIBLE rather than GONE keeps the
					// cell's size fixed.
					if(checkImageView.getVisibility() == View.VISIBLE){
						checkImageView.setVisibility(View.INVISIBLE);
					}else{
						checkImageView.setVisibility(View.VISIBLE);
					}
				}
			};
			
			monAMLayout.setOnClickListener(listener);
			monPMLayout.setOnClickListener(listener);
			monEVLayout.setOnClickListener(listener);
			
			tueAMLayout.setOnClickListener(listener);
			tuePMLayout.setOnClickListener(listener);
			tueEVLayout.setOnClickListener(listener);
			
			wedAMLayout.setOnClickListener(listener);
			wedPMLayout.setOnClickListener(listener);
			wedEVLayout.setOnClickListener(listener);
			
			thuAMLayout.setOnClickListener(listener);
			thuPMLayout.setOnClickListener(listener);
			thuEVLayout.setOnClickListener(listener);
			
			friAMLayout.setOnClickListener(listener);
			friPMLayout.setOnClickListener(listener);
			friEVLayout.setOnClickListener(listener);
			
			satAMLayout.setOnClickListener(listener);
			satPMLayout.setOnClickListener(listener);
			satEVLayout.setOnClickListener(listener);
			
			sunAMLayout.setOnClickListener(listener);
			sunPMLayout.setOnClickListener(listener);
			sunEVLayout.setOnClickListener(listener);
		}
	}
	
	private void initData(){
		mSelect = getIntent().getBooleanExtra("select",false);
		// Renders the cached schedule at once so the grid is filled before the reload finishes;
		// refreshClinicTimes renders again on success.
		setUpView();
		refreshClinicTimes();
	}
	
	private synchronized void refreshClinicTimes(){
		// A visible progress bar means a request is already running, so a second load is skipped
		// silently.
		if(waittingProgressBar.getVisibility() != View.VISIBLE){
			waittingProgressBar.setVisibility(View.VISIBLE);
			ClientManager.getInstance().loadClinicTime( new CommonCallback() {
				@Override
				public void onSuccess() {
					waittingProgressBar.setVisibility(View.GONE);
					setUpView();
				}

				@Override
				public void onError(String state) {
					waittingProgressBar.setVisibility(View.GONE);
					// On failure the grid keeps whatever setUpView last drew and the state code is
					// passed to StateCodeUtils for display.
					StateCodeUtils.alert(state, getBaseContext());
				}
			});
		}
	}
	
	private synchronized void submitClinicTimes(){
		// Same busy flag as refreshClinicTimes; a save while a load or save is running only shows
		// a toast.
		if(waittingProgressBar.getVisibility() == View.VISIBLE){
			Toast.makeText(getBaseContext(), "系统繁忙，请稍后", Toast.LENGTH_SHORT).show();
		}else{
			waittingProgressBar.setVisibility(View.VISIBLE);
			StringBuilder builder = new StringBuilder();
			// Concatenates seven 3-character day codes in Monday-to-Sunday order; with only Monday
			// morning and Wednesday afternoon checked this gives "100000010000000000000".
			builder.append(getClinicTimeString(monAMImageView,monPMImageView,monEVImageView))
				.append(getClinicTimeString(tueAMImageView,tuePMImageView,tueEVImageView))
				.append(getClinicTimeString(wedAMImageView,wedPMImageView,wedEVImageView))
				.append(getClinicTimeString(thuAMImageView,thuPMImageView,thuEVImageView))
				.append(getClinicTimeString(friAMImageView,friPMImageView,friEVImageView))
				.append(getClinicTimeString(satAMImageView,satPMImageView,satEVImageView))
				.append(getClinicTimeString(sunAMImageView,sunPMImageView,sunEVImageView));
			
			ClientManager.getInstance().submitClinicTime(builder.toString(), new CommonCallback() {
				
				@Override
				public void onSuccess() {
					waittingProgressBar.setVisibility(View.GONE);
					Toast.makeText(getBaseContext(), "保存成功", Toast.LENGTH_SHORT).show();
					// Redraws from ClientManager's cached value before closing; the screen
					// finishes right after either way.
					setUpView();
					ClinicTimeActivity.this.finish();
					overridePendingTransition(R.anim.backin, R.anim.backout);
				}
				
				@Override
				public void onError(String state) {
					waittingProgressBar.setVisibility(View.GONE);
					StateCodeUtils.alert(state, getBaseContext());
				}
			});
		}
	}
	
	private synchronized void setUpView(){
		mClinicTime = ClientManager.getInstance().getClinicTime();
		// A missing or too short string becomes all zeros so the substring calls below cannot go
		// out of range; characters past the 21st are ignored.
		if(mClinicTime == null || mClinicTime.length() < 21){
			mClinicTime = "000000000000000000000";
		}
		
		// Pick mode only relabels the save button; its action was already chosen in initOnAction.
		if(mSelect == true){
			saveTextView.setText("确定");
		}
		
		// Day d uses characters 3d to 3d+2, so Monday is 0 to 3 and Sunday is 18 to 21.
		setUpOneDay(mClinicTime.substring(0, 3),monAMImageView,monPMImageView,monEVImageView);
		setUpOneDay(mClinicTime.substring(3, 6),tueAMImageView,tuePMImageView,tueEVImageView);
		setUpOneDay(mClinicTime.substring(6, 9),wedAMImageView,wedPMImageView,wedEVImageView);
		setUpOneDay(mClinicTime.substring(9, 12),thuAMImageView,thuPMImageView,thuEVImageView);
		setUpOneDay(mClinicTime.substring(12, 15),friAMImageView,friPMImageView,friEVImageView);
		setUpOneDay(mClinicTime.substring(15,18),satAMImageView,satPMImageView,satEVImageView);
		setUpOneDay(mClinicTime.substring(18, 21),sunAMImageView,sunPMImageView,sunEVImageView);
	}
	
	/**
	 * Any character other than '1', including '0', hides the check mark; only the first three
	 * characters of clinicTime are read.
	 */
	private void setUpOneDay(String clinicTime,ImageView amImageView,ImageView pmImageView,ImageView evImageView){
		if('1' == clinicTime.charAt(0)){
			amImageView.setVisibility(View.VISIBLE);
		}else{
			amImageView.setVisibility(View.INVISIBLE);
		}
		
		if('1' == clinicTime.charAt(1)){
			pmImageView.setVisibility(View.VISIBLE);
		}else{
			pmImageView.setVisibility(View.INVISIBLE);
		}
		
		if('1' == clinicTime.charAt(2)){
			evImageView.setVisibility(View.VISIBLE);
		}else{
			evImageView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Inverse of setUpOneDay: each visible mark gives '1' and each hidden one '0', always three
	 * characters.
	 */
	private String getClinicTimeString(ImageView amImageView,ImageView pmImageView,ImageView evImageView){
		StringBuilder builder = new StringBuilder();
		builder.append(amImageView.getVisibility() == View.VISIBLE ? '1':'0')
			.append(pmImageView.getVisibility() == View.VISIBLE ? '1':'0')
			.append(evImageView.getVisibility() == View.VISIBLE ? '1':'0');
		return builder.toString();
	}
	
	/**
	 * Builds one line per day that has at least one checked slot, with the Chinese weekday label,
	 * a space and the slot labels; days with nothing checked are left out, and an empty grid gives
	 * an empty string.
	 */
	private String generateSelectString(){
		StringBuilder builder = new StringBuilder();
		String clinicStr = generateOneDaySelectString(monAMImageView,monPMImageView,monEVImageView);
		if(clinicStr != null){
			builder.append("星期一 ").append(clinicStr);
		}
		clinicStr = generateOneDaySelectString(tueAMImageView,tuePMImageView,tueEVImageView);
		if(clinicStr != null){
			// The CRLF separator is added only when an earlier day was written, so the text never
			// starts with a line break; Monday checked in the morning and Friday in the evening
			// gives two lines.
			if(builder.length() != 0){
				builder.append("\r\n");
			}
			builder.append("星期二 ").append(clinicStr);
		}
		clinicStr = generateOneDaySelectString(wedAMImageView,wedPMImageView,wedEVImageView);
		if(clinicStr != null){
			if(builder.length() != 0){
				builder.append("\r\n");
			}
			builder.append("星期三 ").append(clinicStr);
		}
		clinicStr = generateOneDaySelectString(thuAMImageView,thuPMImageView,thuEVImageView);
		if(clinicStr != null){
			if(builder.length() != 0){
				builder.append("\r\n");
			}
			builder.append("星期四 ").append(clinicStr);
		}
		
		clinicStr = generateOneDaySelectString(friAMImageView, friPMImageView, friEVImageView);
		if(clinicStr != null){
			if(builder.length() != 0){
				builder.append("\r\n");
			}
			builder.append("星期五 ").append(clinicStr);
		}
		
		clinicStr = generateOneDaySelectString(satAMImageView, satPMImageView, satEVImageView);
		if(clinicStr != null){
			if(builder.length() != 0){
				builder.append("\r\n");
			}
			builder.append("星期六 ").append(clinicStr);
		}
		
		clinicStr = generateOneDaySelectString(sunAMImageView, sunPMImageView, sunEVImageView);
		if(clinicStr != null){
			if(builder.length() != 0){
				builder.append("\r\n");
			}
			builder.append("星期日 ").append(clinicStr);
		}
		
		return builder.toString();
	}
	
	/**
	 * Adds one label per visible slot, each followed by a space, so a non-null result always ends
	 * in a space.
	 */
	private String generateOneDaySelectString(ImageView amImageView,ImageView pmImageView,ImageView evImageView){
		StringBuilder builder = new StringBuilder();
		if(amImageView.getVisibility() == View.VISIBLE){
			builder.append("上午 ");
		}
		if(pmImageView.getVisibility() == View.VISIBLE){
			builder.append("下午 ");
		}
		if(evImageView.getVisibility() == View.VISIBLE){
			builder.append("晚上 ");
		}
		// Null instead of an empty string lets generateSelectString skip the whole day, label
		// included.
		return builder.length() == 0 ? null:builder.toString();
	}
}
