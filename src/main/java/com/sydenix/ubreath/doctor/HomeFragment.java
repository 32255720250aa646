/*
 * Builds a doctor's home screen as a pull-to-refresh list with exactly one row, and that row holds
 * the carousel, the questionnaire statistics and the article sections. refreshData starts loads
 * through ClientManager. Each success callback calls a setUp method, which copies ClientManager's
 * current list into the fragment's own list and notifies that section's adapter. The setUp methods
 * do nothing until the row has been inflated, because they check the row's views for null. So the
 * setUp calls in initData copy nothing on first creation, and HomePageAdapter.getView calls them
 * again right after binding the row. Coming back from the questionnaire screen reloads only the
 * statistics.
 */
package com.sydenix.ubreath.doctor;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.ArticleInfo;
import com.sydenix.ubreath.doctor.core.data.CarouselInfo;
import com.sydenix.ubreath.doctor.core.data.QuestionnaireStatisticalInfo;
import com.sydenix.ubreath.doctor.home.DoctorTeamActivity;
import com.sydenix.ubreath.doctor.home.MultiSendActivity;
import com.sydenix.ubreath.doctor.home.MyECardActivity;
import com.sydenix.ubreath.doctor.knowledge.ArticleDetailsActivity;
import com.sydenix.ubreath.doctor.knowledge.KnowledgesActivity;
import com.sydenix.ubreath.doctor.questionnaire.QuestionnaireStatisticActivity;
import com.sydenix.ubreath.doctor.questionnaire.QuestionnairesActivity;
import com.sydenix.ubreath.doctor.utils.ImageViewLoader;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.widget.CarouselsIndicator;
import com.sydenix.ubreath.doctor.widget.CarouselsView;
import com.sydenix.ubreath.doctor.widget.Pull2LoadListView;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {
    /**
     * Root view inflated in onCreateView; initView and the status spacer lookup read from it, so
     * it must be assigned before they run.
     */
    private View mView;
    private ImageView ecardImageView;
    private Pull2LoadListView homePageListView;

    /**
     * This field and the section fields below stay null until HomePageAdapter inflates the single
     * row; the setUp methods use that null as their signal that there is nothing to fill yet.
     */
    private CarouselsView carouselsView;//首页轮播
    private CarouselsIndicator carouselsIndicator;
    private ListView questionnaireStatisticListView;
    private ListView articlesListView;
    private View multiSentLayout;//群发医生内事
    private View questionnaireLayout;//健康问卷
    private View knowledgeLayout;//健康知识
    private View doctorTeamLayout;//医生团队
    private View moreQuestionnaireLayout;//更多问卷
    private View moreArticleLayout;//更多文章

    /**
     * The fragment's own copies of ClientManager's data, which the adapters read. They are
     * refilled in place with clear and addAll rather than replaced, so each adapter keeps reading
     * the same list object.
     */
    private List<CarouselInfo> mCarousels = new ArrayList<CarouselInfo>();//轮播列表
    private List<QuestionnaireStatisticalInfo> mQuestionnaireStaticals = new ArrayList<QuestionnaireStatisticalInfo>();//问卷记录
    private List<ArticleInfo> mArticles = new ArrayList<ArticleInfo>();//文章列表
    private CarouselsAdapter mCarouselsAdapter;
    private QuestionnaireStatisticalsAdapter mStatisticalsAdapter;
    private ArticlesAdapter mArticlesAdapter;
    private HomePageAdapter mHomePageAdapter;

    /**
     * Shared by both questionnaire entry points; onActivityResult matches on it to reload the
     * statistics.
     */
    private static final int REQ_CODE_SEND_QUESTIONNAIRES = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_home, container, false);
        initView();
        initOnAction();
        // Runs before the list has laid out its row, so on first creation only refreshData has an
        // effect here; the section views get filled later from getView and from the load
        // callbacks.
        initData();

        // The spacer at the top of the layout is sized here, after the rest of the view is set up.
        View v_status = mView.findViewById(R.id.v_status);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v_status.getLayoutParams();
        // On API 19 and above the spacer takes the height of the system dimension named
        // status_bar_height, looked up by name; below that it is set to GONE so it takes no space.
        if (Build.VERSION.SDK_INT >= 19) {
            int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
            params.height = getResources().getDimensionPixelSize(resourceId);
            v_status.setLayoutParams(params);
        } else {
            v_status.setVisibility(View.GONE);
        }
        return mView;
    }

    private void initView(){
        ecardImageView = (ImageView) mView.findViewById(R.id.iv_ecard);
        homePageListView = (Pull2LoadListView) mView.findViewById(R.id.lv_home_page);
        mHomePageAdapter = new HomePageAdapter();
        homePageListView.setAdapter(mHomePageAdapter);
        homePageListView.setPullMode(2);

    }

    private void initOnAction(){
        // Releasing the header pulls fresh data through refreshData. The footer callback is empty,
        // so pulling from the bottom loads nothing.
        homePageListView.setOnPull2RefreshListener(new Pull2LoadListView.OnPull2RefreshListener() {
            @Override
            public void onPullHeaderReleased() {
                refreshData();
            }

            @Override
            public void onPullFooterReleased() {

            }
        });


        ecardImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyECardActivity.class);
                startActivity(intent);
                // Replaces the default activity transition with the zoom animations while the
                // e-card screen opens.
                getActivity().overridePendingTransition(R.anim.zoomupin, R.anim.zoomupout);
            }
        });
    }

    /**
     * Always reports one row. The whole home content lives inside that row, so it scrolls together
     * under the pull-to-refresh header.
     */
    private class HomePageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return "home_page";
        }

        @Override
        public long getItemId(int position) {
            // The item is a constant string, so its hash gives the single row a stable id.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is returned as it is. A freshly inflated row rebinds every section
            // field, adapter and click listener to its own views, so those fields always point at
            // the most recently inflated row.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_home_page, null);
                initHomePageItem(convertView);
                initOnHomePageItemAction();

                // The section views are now set, so these calls pass their null checks and show
                // whatever ClientManager already holds, including data that arrived before the row
                // existed.
                setUpCarousels();
                setUpStatisticals();
                setUpArticles();
            }

            return convertView;
        }
    }


    /**
     * Looks up the section views inside the home row and gives each section a new adapter over the
     * fragment's shared lists.
     */
    private void initHomePageItem(View convertView){
        carouselsView = (CarouselsView) convertView.findViewById(R.id.cv_carousels);
        carouselsIndicator = (CarouselsIndicator) convertView.findViewById(R.id.ci_carousels);
        questionnaireStatisticListView = (ListView) convertView.findViewById(R.id.lv_questionnaire_statistic);
        articlesListView = (ListView) convertView.findViewById(R.id.lv_articles);
        moreQuestionnaireLayout = convertView.findViewById(R.id.ll_more_questionnaires);
        moreArticleLayout = convertView.findViewById(R.id.ll_more_articles);

        mCarouselsAdapter = new CarouselsAdapter();
        // The carousel pages by itself and moves the attached indicator as it goes.
        carouselsView.setAutoFlow(true);
        carouselsView.setIndicator(carouselsIndicator);
        carouselsView.setAdapter(mCarouselsAdapter);

        // Height follows the window width at a ratio of 1242 to 555. For example, a width of 1080
        // gives 1080 * 555 / 1242 = 482 after integer division.
        ViewGroup.LayoutParams params = carouselsView.getLayoutParams();
        params.width = getActivity().getWindow().getDecorView().getWidth();
        // The decor view can report a width of 0 before layout. In that case setLayoutParams is
        // not called, and the carousel is not resized here.
        if (params.width > 0) {
            params.height = params.width * 555 / 1242; // 1242 : 555 是轮播图的比例
            carouselsView.setLayoutParams(params);
        }

        multiSentLayout = convertView.findViewById(R.id.ll_multi_sent);
        questionnaireLayout = convertView.findViewById(R.id.ll_questionnaire);
        knowledgeLayout =  convertView.findViewById(R.id.ll_knowledge);
        doctorTeamLayout =  convertView.findViewById(R.id.ll_doctor_team);
        mStatisticalsAdapter = new QuestionnaireStatisticalsAdapter();
        questionnaireStatisticListView.setAdapter(mStatisticalsAdapter);
        mArticlesAdapter = new ArticlesAdapter();
        articlesListView.setAdapter(mArticlesAdapter);

    }

    /**
     * Must run after initHomePageItem, because it attaches listeners to the views that method
     * looked up.
     */
    private void initOnHomePageItemAction(){
        multiSentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MultiSendActivity.class);
                startActivity(intent);
            }
        });

        doctorTeamLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DoctorTeamActivity.class);
                startActivity(intent);
            }
        });

        questionnaireLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), QuestionnairesActivity.class);
                // Started for a result so that returning here triggers onActivityResult, which
                // reloads the statistics.
                startActivityForResult(intent, REQ_CODE_SEND_QUESTIONNAIRES);
            }
        });
        knowledgeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), KnowledgesActivity.class);
                startActivity(intent);
            }
        });
        questionnaireStatisticListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list shows the first entries of mQuestionnaireStaticals in order, so the
                // clicked position indexes that list directly.
                QuestionnaireStatisticalInfo statisticalInfo = mQuestionnaireStaticals.get(position);
                Intent intent = new Intent(getActivity(), QuestionnaireStatisticActivity.class);
                intent.putExtra("questionnaire_id", statisticalInfo.getId());
                startActivity(intent);
            }
        });
        // Same direct position-to-list mapping as the statistics list, over the first entries of
        // mArticles.
        articlesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArticleInfo articleInfo = mArticles.get(position);
                Intent intent = new Intent(getActivity(), ArticleDetailsActivity.class);
                intent.putExtra("article_id", articleInfo.getId());
                startActivity(intent);
            }
        });


        // Opens the same screen with the same request code as the questionnaire shortcut, so
        // statistics reload on return from either entry point.
        moreQuestionnaireLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), QuestionnairesActivity.class);
                startActivityForResult(intent, REQ_CODE_SEND_QUESTIONNAIRES);
            }
        });
        // Switches the hosting MainActivity to fragment index 3 instead of starting a new
        // activity. The cast means this fragment must be hosted by MainActivity.
        moreArticleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)(getActivity())).setCurrentFragment(3);
            }
        });
    }



    /**
     * Shows whatever is already cached, if the row exists, before asking for fresh data.
     */
    private void initData(){
        setUpCarousels();
        setUpStatisticals();
        setUpArticles();
        refreshData();
    }

//  刷新数据
    private void refreshData(){
        // The three loads are started one after another without waiting for each other. Both the
        // carousel and statistics callbacks call finishLoadingHeader, on success and on error
        // alike.
        refreshCarousels();
        refreshQuestionnaireStatistic();
        loadChatGroups();    //加载群发通讯录
    }

    /**
     * On success this refreshes both the carousel and the articles; no other load in this class
     * calls setUpArticles.
     */
    private void refreshCarousels(){
        ClientManager.getInstance().loadCarousels(new CommonCallback() {
            @Override
            public void onSuccess() {
                homePageListView.finishLoadingHeader();
                setUpCarousels();
                setUpArticles();
            }

            @Override
            public void onError(String state) {
                homePageListView.finishLoadingHeader();
                // Passes the returned state code to StateCodeUtils together with the activity,
                // which it uses as its context.
                StateCodeUtils.alert(state, getActivity());
            }
        });
    }

    private void refreshQuestionnaireStatistic(){
        ClientManager.getInstance().loadQuestionnaireStatisticals(new CommonCallback() {
            @Override
            public void onSuccess() {
                // Stops the refresh header whether or not the carousel load has finished yet.
                homePageListView.finishLoadingHeader();
                setUpStatisticals();
            }

            @Override
            public void onError(String state) {
                homePageListView.finishLoadingHeader();
                StateCodeUtils.alert(state, getActivity());
            }
        });
    }

    /**
     * Both callbacks are empty, so this fragment does not react to whether the load succeeds or
     * fails.
     */
    private void loadChatGroups() {
        ClientManager.getInstance().loadChatGroups(new CommonCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(String state) {

            }
        });
    }

    /**
     * The null check skips the copy until the row has been inflated. The lists are refilled in
     * place and the adapter is told to redraw. The three setUp methods synchronize on the
     * fragment, so they never interleave with one another.
     */
    private synchronized void setUpCarousels() {
        if (carouselsView != null) {
            mCarousels.clear();
            mCarousels.addAll(ClientManager.getInstance().getCarousels());
            mCarouselsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same pattern as setUpCarousels, over the questionnaire statistics list.
     */
    private synchronized void setUpStatisticals() {
        if (questionnaireStatisticListView != null) {
            mQuestionnaireStaticals.clear();
            mQuestionnaireStaticals.addAll(ClientManager.getInstance().getQuestionnaireStatisticals());
            mStatisticalsAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Same pattern again, over the articles list.
     */
    private synchronized void setUpArticles() {
        if (articlesListView != null) {
            mArticles.clear();
            mArticles.addAll(ClientManager.getInstance().getArticles());
            mArticlesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Serves one carousel page for each entry in mCarousels. Positions are reduced modulo the list
     * size in getView, so a position past the end wraps back to the start.
     */
    private class CarouselsAdapter extends CarouselsView.BaseCarouselsAdapter {
        private CarouselOnClickListener mOnClickListener = new CarouselOnClickListener();

        @Override
        public int getCount() {
            return mCarousels.size();
        }

        @Override
        public Object getItem(int position) {
            // The item and its id are just the position, because getView reads mCarousels
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.carouselsitem, null);
                holder.carouselImageView = (ImageView) convertView.findViewById(
                        R.id.iv_photo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Wraps the requested position into the list. With 3 carousels, position 4 maps to
            // entry 1 and position 3 maps to entry 0.
            holder.position = position % mCarousels.size();
            CarouselInfo carouselInfo = mCarousels.get(holder.position);
            String key = carouselInfo.getPhoto();
            // Loads the carousel photo by its key through the shared HTTP client, showing
            // image_alt as the default image.
            ImageViewLoader.with(getActivity())
                    .localize()
                    .client(HttpClientManager.getInstance().getClient())
                    .holdDefault(R.drawable.image_alt)
                    .localize()
                    .key(key)
                    .into(holder.carouselImageView);

            // Every page shares one listener, whose onClick is empty, so tapping a carousel page
            // has no effect.
            convertView.setOnClickListener(mOnClickListener);

            return convertView;
        }

        @Override
        public void releaseView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.carouselImageView.setImageBitmap(null);
        }

        private class CarouselOnClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
            }
        }

        private final class ViewHolder {

            public ImageView carouselImageView;

            /**
             * Holds the wrapped index into mCarousels, not the raw position the carousel asked
             * for.
             */
            public int position;
        }
    }

    /**
     * Shows at most two statistics on the home page; the full list is reached through the more
     * link.
     */
    private class QuestionnaireStatisticalsAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // Caps the row count at 2. Five statistics give 2 rows, and one statistic gives 1.
            return mQuestionnaireStaticals.size() <= 2 ? mQuestionnaireStaticals.size() : 2;
        }

        @Override
        public Object getItem(int position) {
            return mQuestionnaireStaticals.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the hash of the list element as the row id.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if(convertView == null){
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_questionnaire_statistic, null);
                viewHolder = new ViewHolder();
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.sentTextView = (TextView) convertView.findViewById(R.id.tv_send);
                viewHolder.receivedTextView = (TextView) convertView.findViewById(R.id.tv_received);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            QuestionnaireStatisticalInfo statisticalInfo = mQuestionnaireStaticals.get(position);
            viewHolder.titleTextView.setText(statisticalInfo.getName());
            // The sent count adds unfilled and filled copies, and the received count is the filled
            // copies alone. For example, 3 unfilled and 5 filled show "发出: 8份" and "收到: 5份".
            int num = statisticalInfo.getUnWriteNumber() + statisticalInfo.getWriteNumber();
            viewHolder.sentTextView.setText("发出: " + num + "份");
            viewHolder.receivedTextView.setText("收到: " + statisticalInfo.getWriteNumber() + "份");

            // The last shown row gets the end divider, and every other row gets the middle one.
            // Both views are set in each case because recycled rows carry over visibility from
            // their last use.
            if(position == getCount() - 1){
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            }else{
                viewHolder.splitEndView.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        private class ViewHolder{
            public TextView titleTextView;
            public TextView sentTextView;
            public TextView receivedTextView;
            public View splitEndView;
            public View splitMiddleView;
        }

    }

    /**
     * Shows at most four articles, using the same layout and divider rules as the statistics list.
     */
    private class ArticlesAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // Caps the row count at 4. Seven articles give 4 rows.
            return mArticles.size() <= 4 ? mArticles.size() : 4;
        }

        @Override
        public Object getItem(int position) {
            return mArticles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if(convertView == null){
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_article, null);
                viewHolder = new ViewHolder();
                viewHolder.photoImageView = (ImageView) convertView.findViewById(R.id.iv_photo);
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ArticleInfo articleInfo = mArticles.get(position);
            viewHolder.titleTextView.setText(articleInfo.getTitle());
            viewHolder.contentTextView.setText(articleInfo.getBrief());

            // Loads the article photo by its key through the shared HTTP client at a size of 200
            // by 200.
            ImageViewLoader.with(getActivity())
                    .client(HttpClientManager.getInstance().getClient())
                    .key(articleInfo.getPhoto())
                    .localize()
                    .size(200, 200)
                    .into(viewHolder.photoImageView);

            // The last shown row, which is the 4th once the cap applies, gets the end divider.
            if(position == getCount() - 1){
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            }else{
                viewHolder.splitEndView.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        private class ViewHolder{
            public ImageView photoImageView;
            public TextView titleTextView;
            public TextView contentTextView;
            public View splitEndView;
            public View splitMiddleView;
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads the statistics for the questionnaire request code whatever the result code is,
        // so even a cancelled screen triggers a reload.
        switch (requestCode) {
            case REQ_CODE_SEND_QUESTIONNAIRES:
                refreshQuestionnaireStatistic();
                break;
            default:
                break;
        }
    }

}
