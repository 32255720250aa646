/*
 * Shows a paged list of articles fetched through ClientManager. onCreateView wires the list and
 * loads page 1, a pulled header reloads page 1, and a pulled footer asks for the page after the
 * highest one loaded so far. Each successful load ends both pull indicators and calls setUpView,
 * which takes the whole article list held by ClientManager, orders it newest first and refreshes
 * the adapter. The adapter and the click listener both read mArticles directly.
 */
package com.sydenix.ubreath.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.ArticleInfo;
import com.sydenix.ubreath.doctor.knowledge.ArticleDetailsActivity;
import com.sydenix.ubreath.doctor.utils.ImageViewLoader;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.widget.Pull2LoadListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * @function 文章列表, 按页加载 (首页 "更多文章")
 */
public class ArticlesFragment extends Fragment
{
    /**
     * Number of articles asked for per request; it is passed with the page number to
     * ClientManager.loadArticles.
     */
    private static final int PAGE_SIZE = 10;

    private View mView;
    private Pull2LoadListView articlesListView;
    /**
     * Replaced wholesale by setUpView rather than appended to, so the adapter always indexes
     * whatever list this field holds at the time.
     */
    private List<ArticleInfo> mArticles = new ArrayList<ArticleInfo>();
    private ArticlesAdapter mAdapter = new ArticlesAdapter();
    //已加载的页数
    private int mLoadedPage = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fragment_articles, container, false);
        MainActivity.fitStatusBar(mView.findViewById(R.id.v_status));
        // The back arrow switches MainActivity to its home tab (index 0) instead of finishing
        // anything, so this fragment must be hosted by MainActivity or the cast fails.
        mView.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity) getActivity()).setCurrentFragment(0);
            }
        });
        articlesListView = (Pull2LoadListView) mView.findViewById(R.id.lv_articles);
        articlesListView.setAdapter(mAdapter);
        articlesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // 第 0 行是下拉刷新的头部
                if (position > 0 && position <= mArticles.size())
                {
                    // Row positions are one ahead of list indices because of the header: tapping
                    // position 1 opens mArticles.get(0), and positions past the last article do
                    // nothing.
                    Intent intent = new Intent(getActivity(), ArticleDetailsActivity.class);
                    intent.putExtra("article_id", mArticles.get(position - 1).getId());
                    startActivity(intent);
                }
            }
        });
        articlesListView.setOnPull2RefreshListener(new Pull2LoadListView.OnPull2RefreshListener()
        {
            @Override
            public void onPullHeaderReleased()
            {
                // A refresh restarts from page 1 but does not lower mLoadedPage, so the next
                // footer pull still continues after the furthest page reached.
                loadPage(1);
            }

            @Override
            public void onPullFooterReleased()
            {
                // Example: after pages 1 and 2 have loaded, mLoadedPage is 2 and the footer asks
                // for page 3; if that request fails mLoadedPage stays 2 and the next pull retries
                // page 3.
                loadPage(mLoadedPage + 1);
            }
        });
        // Fills the list from whatever ClientManager already holds, before the network reply
        // arrives.
        setUpView();
        loadPage(1);
        return mView;
    }

    private void loadPage(final int page)
    {
        ClientManager.getInstance().loadArticles(page, PAGE_SIZE, new CommonCallback()
        {
            @Override
            public void onSuccess()
            {
                // Max rather than assignment, so a reply for page 1 arriving after page 3 has
                // loaded keeps the counter at 3.
                mLoadedPage = Math.max(mLoadedPage, page);
                // Both indicators are ended whichever pull started the load, since the callback
                // does not know which one it was.
                articlesListView.finishLoadingHeader();
                articlesListView.finishLoadingFooter();
                setUpView();
            }

            @Override
            public void onError(String state)
            {
                articlesListView.finishLoadingHeader();
                articlesListView.finishLoadingFooter();
                StateCodeUtils.alert(state, getActivity());
            }
        });
    }

    private void setUpView()
    {
        // The list shown is the full set held by ClientManager, not just the page that was just
        // loaded.
        mArticles = ClientManager.getInstance().getArticles();
        // 新的在前: 重新加载的文章会排到缓存列表的末尾
        Collections.sort(mArticles, new Comparator<ArticleInfo>()
        {
            @Override
            public int compare(ArticleInfo lhs, ArticleInfo rhs)
            {
                // Descending by time: rhs is compared with lhs, so an article with time 200 sorts
                // before one with 100.
                return Long.compare(rhs.getTime(), lhs.getTime());
            }
        });
        mAdapter.notifyDataSetChanged();
    }

    private class ArticlesAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return mArticles.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mArticles.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_article, null);
            }
            ArticleInfo articleInfo = mArticles.get(position);
            ((TextView) convertView.findViewById(R.id.tv_title)).setText(articleInfo.getTitle());
            ((TextView) convertView.findViewById(R.id.tv_content)).setText(articleInfo.getBrief());
            convertView.findViewById(R.id.v_split_end).setVisibility(View.GONE);
            // The photo is requested by its key at 200 by 200 on every bind, recycled rows
            // included.
            ImageViewLoader.with(getActivity())
                    .client(HttpClientManager.getInstance().getClient())
                    .key(articleInfo.getPhoto())
                    .localize()
                    .size(200, 200)
                    .into((ImageView) convertView.findViewById(R.id.iv_photo));
            return convertView;
        }
    }
}
