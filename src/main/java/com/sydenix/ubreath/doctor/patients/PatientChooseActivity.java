/*
 * Lets the user pick one or more patients from the client's patient list and returns their ids to
 * the caller. onCreate finds the views, wires the listeners and then loads data. refreshPatients
 * wraps each PatientInfo in a SelectablePatientInfo and locks out any whose id appears in the
 * "unselectable" intent extra. Every selection path (row tap, check-icon tap, tap on a chip in the
 * selected strip, or a search result) goes through addSelectedPatient or removeSelectedPatient
 * plus setUpSelectedView, which keeps mSelectedPatients, the isSelected flags and both lists in
 * step. OK returns the selected ids under "selected" with RESULT_OK; cancel finishes without
 * setting a result.
 */
package com.sydenix.ubreath.doctor.patients;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.conversation.SearchFriendsAndGroupsActivity;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.PatientInfo;
import com.sydenix.ubreath.doctor.utils.CommonUtils;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;
import com.sydenix.ubreath.doctor.widget.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

public class PatientChooseActivity extends BaseActivity {
	/**
	 * Request code for the search screen, matched again in onActivityResult.
	 */
	private static final int REQ_CODE_SEARCH = 1;

    private TextView cancelTextView;
    private TextView okTextView;
    private View searchLayout;
    private ListView patientsListView;
    private HorizontalListView selectedListView;
    private TextView emptyTextView;
    /**
     * Backing list of PatientsAdapter; the same list object is kept for the activity's life and
     * only its contents are replaced, so the adapter always reads the current rows.
     */
    private List<SelectablePatientInfo> mPatients = new ArrayList<SelectablePatientInfo>();
    /**
     * Backing list of the horizontal strip, newest first because additions go to index 0; this
     * order is also the order of the returned ids.
     */
    private List<PatientInfo> mSelectedPatients = new ArrayList<PatientInfo>();
    private PatientsAdapter mPatientsAdapter;
    private SelectedPatientAdapter mSelectedAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_choose);
        initView();
        initOnAction();
        initData();
    }

    private void initView() {
        cancelTextView = (TextView) findViewById(R.id.tv_ignore);
        okTextView = (TextView) findViewById(R.id.tv_ok);
        searchLayout = findViewById(R.id.v_search_bar);
        emptyTextView = (TextView) findViewById(R.id.tv_empty);
        selectedListView = (HorizontalListView) findViewById(R.id.lv_selected);
        patientsListView = (ListView) findViewById(R.id.lv_patients);
        mSelectedAdapter = new SelectedPatientAdapter();
        selectedListView.setAdapter(mSelectedAdapter);
        
        mPatientsAdapter = new PatientsAdapter();
        patientsListView.setAdapter(mPatientsAdapter);
    }

    private void initOnAction(){
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No setResult happens here, so the caller receives Android's default canceled
                // result.
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        selectedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Maps the tapped chip back to its row wrapper by reference identity, because the
            	// PatientInfo objects in mSelectedPatients are the same instances held by the
            	// wrappers in mPatients.
            	SelectablePatientInfo patient = getSelectablePatient(mSelectedPatients.get(position));
                if (parent != null && patient.checkable) {
                	patient.isSelected = false;
                	removeSelectedPatient(patient.patient);
                    // Passing mPatients itself skips the copy in setUpPatientsView and only
                    // refreshes the list, so the freed row's icon redraws as unchecked.
                    setUpPatientsView(mPatients);
                    setUpSelectedView();
                }
            }
        });
        
        // 列表选项点击
        patientsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
            	SelectablePatientInfo patient = mPatients.get(position);
            	if (patient != null && patient.checkable) {
            		// The flag is toggled first, and the branch then follows its new value; the
            		// assignments inside the branches keep that same value.
            		patient.isSelected = !patient.isSelected;
            		// The row's tag is the ViewHolder set in getView, so only this row's icon is
            		// updated and no full list refresh is needed.
            		PatientsAdapter.ViewHolder viewHolder = (PatientsAdapter.ViewHolder) view.getTag();
            		if (patient.isSelected) {
            			addSelectedPatient(patient.patient);
            			patient.isSelected = true;
            			viewHolder.checkImageView.setImageResource(R.drawable.checkblue);
            		} else {
            			removeSelectedPatient(patient.patient);
            			patient.isSelected = false;
            			viewHolder.checkImageView.setImageResource(R.drawable.unchecked);
            		}
                    setUpSelectedView();
				}
            }
        });

        // 选择完成
        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// An empty selection only shows a toast, and the screen stays open.
            	if (mSelectedPatients.size() == 0) {
    				Toast.makeText(getBaseContext(), "至少选择一个联系人", Toast.LENGTH_SHORT).show();
            	} else {
            		Intent data = new Intent();
            		// Ids are copied in strip order, newest first: selecting A and then B returns
            		// [B, A].
            		ArrayList<String> selectedList = new ArrayList<String>();
            		for (int i = 0; i < mSelectedPatients.size(); i++) {
            			selectedList.add(mSelectedPatients.get(i).getId());
            		}
                	data.putExtra("selected", selectedList);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                    overridePendingTransition(R.anim.backin, R.anim.backout);
				}
            }
        });
        searchLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both flags are false, so the search is asked to leave out doctors and groups;
				// the chosen id comes back in onActivityResult under REQ_CODE_SEARCH.
				Intent intent = new Intent(getBaseContext(), SearchFriendsAndGroupsActivity.class);
				intent.putExtra("search_doctor", false);
				intent.putExtra("search_group", false);
				startActivityForResult(intent, REQ_CODE_SEARCH);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});
    }

    private void initData() {
        // The selection is still empty at this point, so setUpSelectedView shows the empty hint
        // and an empty strip.
        refreshPatients();
        setUpSelectedView();
    }
    
    private void refreshPatients() {
    	// Every wrapper starts unselected and checkable; only the "unselectable" pass below can
    	// clear checkable.
    	List<SelectablePatientInfo> selectablePatients = new ArrayList<PatientChooseActivity.SelectablePatientInfo>();
    	List<PatientInfo> patients = ClientManager.getInstance().getPatients(null);
    	for (int i = 0; i < patients.size(); i++) {
    		SelectablePatientInfo selectablePatient = new SelectablePatientInfo();
    		selectablePatient.patient = patients.get(i);
    		selectablePatient.isSelected = false;
    		selectablePatient.checkable = true;
    		selectablePatients.add(selectablePatient);
		}
    	// Each id in the extra is compared with every patient, so every matching row is locked.
    	// Ids that match no patient are ignored, and a missing extra leaves all rows checkable.
    	List<String> unselectableList = getIntent().getStringArrayListExtra("unselectable");
    	if (unselectableList != null) {
    		for (String userId : unselectableList) {
    			for (SelectablePatientInfo patient : selectablePatients) {
    				if (patient.patient.getId().equals(userId)) {
    					patient.checkable = false;
    				}
    			}
    		}
        }
		// A freshly built list is passed, so setUpPatientsView copies it into mPatients rather
		// than just refreshing.
		setUpPatientsView(selectablePatients);
    }
    
    private synchronized void setUpPatientsView(List<SelectablePatientInfo> patients) {
    	// The identity check is needed because clearing mPatients when it is also the source would
    	// empty it before addAll, which would leave no rows.
    	if (patients != mPatients) {
    		mPatients.clear();
    		mPatients.addAll(patients);
		}
    	mPatientsAdapter.notifyDataSetChanged();
	}
    
    private synchronized void setUpSelectedView() {
    	// The empty hint is visible only while nothing is selected.
    	if (mSelectedPatients.size() == 0) {
			emptyTextView.setVisibility(View.VISIBLE);
		} else {
			emptyTextView.setVisibility(View.GONE);
		}
		mSelectedAdapter.notifyDataSetChanged();
	}
    
    private synchronized void addSelectedPatient(PatientInfo patient) {
    	// New picks go to the front, and the strip scrolls there so the newest chip stays in view.
    	// The OK label shows the count, so three picks read 确定(3).
    	mSelectedPatients.add(0, patient);
    	selectedListView.scrollToFirst();
    	okTextView.setText("确定" + "(" + mSelectedPatients.size() + ")");
    }
    
    private synchronized void removeSelectedPatient(PatientInfo patient) {
    	// List.remove(Object) drops the first element equal to patient; the label count is updated
    	// the same way as when adding.
    	mSelectedPatients.remove(patient);
    	okTextView.setText("确定" + "(" + mSelectedPatients.size() + ")");
	}
    
    /**
     * Looks up a row by reference identity and is used for chip taps. It returns null for null
     * input or when no wrapper holds that exact object.
     */
    private synchronized SelectablePatientInfo getSelectablePatient(PatientInfo patient) {
    	if (patient != null) {
    		for (int i = 0; i < mPatients.size(); i++) {
				if (mPatients.get(i).patient == patient) {
					return mPatients.get(i);
				}
			}
    	}
    	return null;
	}
    
    /**
     * Looks up a row by id with String.equals and is used for search results. The first match
     * wins, and null comes back when the id is null or not in the list.
     */
    private synchronized SelectablePatientInfo getSelectablePatient(String patientId) {
    	if (patientId != null) {
    		for (int i = 0; i < mPatients.size(); i++) {
				if (patientId.equals(mPatients.get(i).patient.getId())) {
					return mPatients.get(i);
				}
			}
    	}
    	return null;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
	            case REQ_CODE_SEARCH:
	            	String id = data.getStringExtra("id");
	            	// An id that is not among the loaded patients finds no wrapper, so the result
	            	// is then ignored.
	            	SelectablePatientInfo patient = getSelectablePatient(id);
	            	if (patient != null) {
	            		// Locked or already selected patients are skipped, so a search cannot add
	            		// a duplicate chip.
	            		if (patient.checkable && !patient.isSelected) {
	            			addSelectedPatient(patient.patient);
							patient.isSelected = true;
		                    setUpSelectedView();
		                    // No row view is at hand here, so the whole list is refreshed to show
		                    // the new blue check.
		                    setUpPatientsView(mPatients);
						}
					}
	                break;
	            default:
	            	break;
            }
        }
    }
    
    /**
     * Chip adapter for the horizontal strip, which reads mSelectedPatients directly, so every add
     * or remove needs a later notify through setUpSelectedView.
     */
    private class SelectedPatientAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mSelectedPatients.size();
		}

		@Override
		public Object getItem(int position) {
			return mSelectedPatients.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// The item view is inflated only when there is no recycled view; otherwise the
			// ViewHolder stored in the tag is reused.
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_friend_selected, null);
				viewHolder = new ViewHolder();
				viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
				viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			PatientInfo patient = mSelectedPatients.get(position);
			// The loader is keyed by "user_" plus the patient id and fills both the avatar and the
			// name view.
			UserNickandAvatarLoader.with(getBaseContext())
            .client(HttpClientManager.getInstance().getClient())
            .key("user_" + patient.getId())
            .avatar(viewHolder.avatarImageView)
            .into(viewHolder.nameTextView);
			return convertView;
		}
		
		private class ViewHolder {
		    public ImageView avatarImageView;
		    public TextView nameTextView;
		}
    }

    private class PatientsAdapter extends BaseAdapter{
    	/**
    	 * One listener instance serves every check icon; it learns which row was tapped from the
    	 * icon's tag.
    	 */
    	private CheckClickListener mCheckClickListener = new CheckClickListener();
    	
        @Override
        public int getCount() {
            return mPatients.size();
        }

        @Override
        public Object getItem(int position) {
            return mPatients.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
            	convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_patient_selectable, null);
            	viewHolder = new ViewHolder();
            	viewHolder.checkImageView = (ImageView) convertView.findViewById(R.id.iv_check);
            	viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
            	viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
            	viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
            	viewHolder.checkImageView.setOnClickListener(mCheckClickListener);
            	convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
            SelectablePatientInfo patient = mPatients.get(position);
            // The tag is rebound on every getView because a recycled row may now show a different
            // patient.
            viewHolder.checkImageView.setTag(patient);
            UserNickandAvatarLoader.with(getBaseContext())
                    .client(HttpClientManager.getInstance().getClient())
                    .key("user_" + patient.patient.getId())
                    .avatar(viewHolder.avatarImageView)
                    .into(viewHolder.nameTextView);
         // 性别和年龄
            StringBuilder builder = new StringBuilder();
            // Sex 0 shows 男, and any other value shows 女.
            switch (patient.patient.getSex()) {
                case 0:
                    builder.append("男 ");
                    break;
                default:
                    builder.append("女 ");
                    break;
            }
            // Multiplying by 1000L forces long arithmetic, so a value such as 1,000,000,000 gives
            // 10^12 instead of overflowing int.
            int age = CommonUtils.getAge(patient.patient.getBirth() * 1000L);
            builder.append(age).append("岁 ");
            
            // Allergy and illness are each appended only when non-null, with no separator between
            // them.
            if(patient.patient.getAllergy() != null){
            	builder.append("过敏源: ").append(patient.patient.getAllergy());
            }

            if(patient.patient.getIllness() != null){
            	builder.append("患病史: ").append(patient.patient.getIllness());
            }

            viewHolder.contentTextView.setText(builder.toString());
            // There are three icon states: gray for a locked row whatever its isSelected value,
            // blue for selected, and unchecked otherwise.
            if (patient.checkable) {
            	if (patient.isSelected) {
    	        	viewHolder.checkImageView.setImageResource(R.drawable.checkblue);
    			} else {
    				viewHolder.checkImageView.setImageResource(R.drawable.unchecked);
    			}
			} else {
				viewHolder.checkImageView.setImageResource(R.drawable.checkgray);
			}
            
            // Only the last row shows the end divider; every other row shows the middle one.
            if(position + 1 == getCount()){
            	viewHolder.splitEndView.setVisibility(View.VISIBLE);
            	viewHolder.splitMiddleView.setVisibility(View.GONE);
            }else{
            	viewHolder.splitEndView.setVisibility(View.GONE);
            	viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

		private class ViewHolder {
		    public ImageView checkImageView;
		    public ImageView avatarImageView;
		    public TextView nameTextView;
		    public TextView contentTextView;
		    public View splitEndView;
		    public View splitMiddleView;
		}
		
		/**
		 * Tapping the icon does the same toggle as tapping the row, but it updates the tapped
		 * ImageView directly instead of a holder.
		 */
		private class CheckClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				SelectablePatientInfo patient = (SelectablePatientInfo) v.getTag();
				if (patient != null && patient.checkable) {
					patient.isSelected = !patient.isSelected;
					if (patient.isSelected) {
            			addSelectedPatient(patient.patient);
            			patient.isSelected = true;
	        			((ImageView) v).setImageResource(R.drawable.checkblue);
	        		} else {
	        			removeSelectedPatient(patient.patient);
	        			patient.isSelected = false;
	        			((ImageView) v).setImageResource(R.drawable.unchecked);
	        		}
                    setUpSelectedView();
				}
			}
		}
    }
    
    /**
     * Pairs a PatientInfo with its list state. Every selection path checks checkable first, so a
     * wrapper with checkable false can never be toggled.
     */
    private class SelectablePatientInfo{
    	public PatientInfo patient;
    	public boolean isSelected;
    	public boolean checkable = true;
    }
}
