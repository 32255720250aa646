/*
 * Edits a doctor's list of conditions they are good at, passed in and returned as one
 * space-separated string under "good_at". initData splits the incoming string, drops duplicates,
 * and sorts each entry into either a flag in mSelections, when it matches a preset in
 * mDefaultItems, or mOtherGoodAtList, which fills the free-text box. Tapping a preset chip flips
 * its flag and restyles that chip. submitView rebuilds the string from the ticked presets and the
 * box's words, again without duplicates, and returns it as the result.
 */
package com.sydenix.ubreath.doctor.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.widget.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 擅长疾病
 */
public class DoctorGoodAtActivity extends BaseActivity {
    private View                 backLayout;
    private FlowLayout           goodAtsFlowLayout;
    private EditText             othersEditText;
    private TextView             okTextView;
    private String[]             mDefaultItems      = new String[] { "小儿咳嗽", "小儿哮喘", "小儿肺炎", "小儿支气管炎", "小儿感冒", "肺炎", "发烧",
            "扁桃体炎", "支气管炎", "小儿鼻炎", "肺结核", "幼儿急诊" };
    /**
     * One flag per preset, index-aligned with mDefaultItems; each chip's tag carries that index.
     */
    private boolean[]            mSelections        = new boolean[mDefaultItems.length];
    private List<String>         mOtherGoodAtList   = new ArrayList<String>();
    private int                  mWordBlueColor;
    private int                  mWordGrayColor;
    /**
     * One shared listener serves all chips and finds its item through the view's tag.
     */
    private OnFlowItemClickedListener mOnFlowItemClickedListener = new OnFlowItemClickedListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_good_at);
        initView();
        initOnAction();
        initData();
    }

    private void initView() {
        backLayout = findViewById(R.id.ll_back);
        goodAtsFlowLayout = (FlowLayout) findViewById(R.id.fl_good_at);
        othersEditText = (EditText) findViewById(R.id.et_others);
        okTextView = (TextView) findViewById(R.id.tv_ok);
        mWordBlueColor = getResources().getColor(R.color.wordblue);
        mWordGrayColor = getResources().getColor(R.color.wordgray);
    }

    private void initOnAction() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitView();
            }
        });

    }

    private void initData() {
        String goodAtStr = getIntent().getStringExtra( "good_at" );
        List<String> goodAtList = new ArrayList<String>();
        if( goodAtStr != null ){
            // Splitting on runs of whitespace lets tabs or several spaces separate entries; a
            // leading space yields an empty first token, which the length check drops.
            String[] temp = goodAtStr.split("\\s+");
            for (int i = 0; i < temp.length; i++) {
                if ( temp[i] != null && temp[i].length() != 0 ) {
                    addGoodAtList( temp[i], goodAtList );
                }
            }
        }
        mOtherGoodAtList.clear();
        // Resetting both stores first means a rerun leaves no stale selections or free-text
        // entries.
        Arrays.fill( mSelections, false );
        for (int i = 0; i < goodAtList.size(); i++) {
            // Example: for "x y x" where only y is a preset, deduplication leaves [x, y]; y sets
            // its flag and x goes to mOtherGoodAtList, so the box shows "x".
            int pos = getDefaultItemPosition( goodAtList.get( i ) );
            if( pos >= 0 ) {
                mSelections[pos] = true;
            } else {
                mOtherGoodAtList.add( goodAtList.get( i ) );
            }
        }
        setUpView();
    }

    private void setUpView() {
        // Clearing first keeps a repeated call from adding a second set of chips.
        goodAtsFlowLayout.removeAllViews();
        View view = null;
        for (int i = 0; i < mDefaultItems.length; i++) {
            view = LayoutInflater.from( getBaseContext() ).inflate( R.layout.flowitem_textview, null );
            // Each chip is inflated with a null parent, so wrap-content layout params are set here
            // by hand.
            ViewGroup.LayoutParams lp=new ViewGroup.MarginLayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT  );
            view.setLayoutParams(lp);
            setUpSingleView( view, i );
            view.setOnClickListener( mOnFlowItemClickedListener );
            goodAtsFlowLayout.addView( view );
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mOtherGoodAtList.size(); i++) {
            sb.append( mOtherGoodAtList.get( i ) );
            // A space goes only between entries, so the text has no trailing space.
            if ( (i+1) != mOtherGoodAtList.size() ) {
                sb.append( " " );
            }
        }
        othersEditText.setText( sb );
    }

    private void setUpSingleView(View view, int position) {
        TextView contentTextView = (TextView) view.findViewById( R.id.tv_content );
        contentTextView.setText( mDefaultItems[position] );
        // The index is stored as an Integer, which the click listener unboxes to find the flag.
        view.setTag( position );
        if( mSelections[position] ){
            contentTextView.setTextColor( mWordBlueColor );
            contentTextView.setBackgroundResource( R.drawable.shape_rround_blue_stroke_7 );
        } else {
            contentTextView.setTextColor( mWordGrayColor );
            contentTextView.setBackgroundResource( R.drawable.shape_rround_gray_stroke_7 );
        }
    }

    private void submitView() {
        List<String> goodAtList = new ArrayList<String>();
        // Ticked presets come first in array order, then the typed words in typed order; a typed
        // word equal to a ticked preset is dropped as a duplicate.
        for ( int i = 0; i < mDefaultItems.length; i++) {
            if( mSelections[i] ) {
                addGoodAtList( mDefaultItems[i], goodAtList );
            }
        }
        // Trimming first removes leading and trailing blanks, so only a blank box produces an
        // empty token.
        String[] temp = othersEditText.getText().toString().trim().split("\\s+");
        if ( temp != null ) {
            for (int i = 0; i < temp.length; i++) {
                // 输入框为空时会拆分出空字符串
                if ( temp[i].length() != 0 ) {
                    addGoodAtList( temp[i], goodAtList );
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < goodAtList.size(); i++) {
            sb.append( goodAtList.get( i ) );
            if ( (i+1) != goodAtList.size() ) {
                sb.append( " " );
            }
        }
        Intent data = new Intent();
        // Entries are joined by single spaces, the same format initData parses, so the caller can
        // pass the result back unchanged.
        data.putExtra( "good_at", sb.toString() );
        setResult( RESULT_OK, data );
        finish();
        overridePendingTransition(R.anim.backin, R.anim.backout);
    }

    private int getDefaultItemPosition( String goodAt ) {
        for (int i = 0; i < mDefaultItems.length; i++) {
            if ( mDefaultItems[i].equals( goodAt ) ) {
                return i;
            }
        }
        // -1 marks an entry that is not a preset.
        return -1;
    }

    private void addGoodAtList( String goodAt, List<String> goodAtList ) {
        // A linear, case-sensitive scan keeps only the first occurrence, so list order follows
        // first appearance.
        for (int i = 0; i < goodAtList.size(); i++) {
            if( goodAtList.get( i ).equals( goodAt ) ) {
                return;
            }
        }
        goodAtList.add( goodAt );
    }

    /**
     * 条目点击后触发
     */
    private class OnFlowItemClickedListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            int position = (Integer)( v.getTag() );
            // Flips the flag and restyles only this chip instead of rebuilding the whole layout.
            mSelections[position] = !mSelections[position];
            setUpSingleView( v, position );
        }
    }
}
