/*
 * Backs a ListView of songs whose rows are either plain song rows or song rows that also hold a
 * native ad, with getItemViewType choosing the kind for each position. getView inflates or
 * recycles a row by that type. It fills in the number, the title, an optional subtitle and the app
 * name, highlights AppState's current song index, and on ad rows binds a random ad from
 * NativeAdManager. It reads shared state from the AppState singleton and can write an app name
 * back onto a Song. On ad rows, taps on the title go to the ItemClickListener given to
 * setItemClickListener.
 */
package com.calnerel.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.calnerel.core.Song;
import com.calnerel.entity.AppConfig;
import com.calnerel.entity.AppMenuItem;
import com.minyue.pianosong.R;

import java.util.List;

import app.ads.NativeAdManager;

public class SongListAdapter extends BaseAdapter {
    AppConfig settings = null;
    AppState appState;
    private List<Song> songs;
    private boolean active = true;
    private Context context;
    /**
     * Fixed at construction; when false, every row is type 0.
     */
    private boolean withAds;
    /**
     * When true, only the first row holds an ad, and each song's app name is appended to its
     * title.
     */
    private boolean showAppName;

    public SongListAdapter(List<Song> songs, Context ctx, Boolean withAds) {
        this.songs = songs;
        this.context = ctx;
        appState = AppState.getInstance();
        settings = appState.appConfig;
        this.withAds = withAds;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    private ItemClickListener itemClickListener;


    private void handleItemClick(int i, View view) {
        itemClickListener.onItemClick(i);
    }


    /**
     * For an empty list this returns a new blank Song, and an index past the end falls back to the
     * first song; for example, i = 5 on a 3-song list returns songs.get(0).
     */
    @Override
    public Song getItem(int i) {
        if (songs.size() == 0) {
            return new Song();
        } else {
            if ( i>= songs.size()) {
                i = 0;
            }
            return songs.get(i);
        }
    }

    public List<Song> getSongs() {
        return songs;
    }

    /**
     * Plain song lists never show app names, so the flag is cleared here.
     */
    public void setSongs(List<Song> songs) {

        showAppName = false;

        this.songs = songs;
        notifyDataSetChanged();
    }

    public void setSongsWithAppName(List<Song> songs, boolean showAppName) {
        this.songs = songs;
        notifyDataSetChanged();
        this.showAppName = showAppName;
    }

    @Override
    public int getCount() {
        return songs == null ? 0 : songs.size();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Without ads every row is a plain song row.
        if (!withAds) {
            return 0;
        }
        if (showAppName) {
            int TYPE_NORMAL = 0;
            int TYPE_AD = 1;
            if (position == 0) {
                return TYPE_AD;
            } else {
                return TYPE_NORMAL;
            }

        } else {
            int TYPE_NORMAL = 0;
            int TYPE_AD = 1;

            // Row 0 is never an ad here. Any other row is an ad at each multiple of 26, or if it
            // is the last row and either its position mod 25 is above 15 or the list has fewer
            // than 25 songs. With 45 songs, positions 26 and 44 are ads (44 % 25 = 19); with 20
            // songs, only position 19 is.
            if (position != 0 && ((position % 26) == 0 || ((position == (songs.size() - 1)) && ((position % 25) > 15)) ||
                    ((position == (songs.size() - 1)) && (songs.size() < 25)))) {
                return TYPE_AD;
            } else {
                return TYPE_NORMAL;
            }
        }
    }

    @Override
    public View getView(final int oriPos, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        AdViewHolder adViewHolder = null;

        int pos = oriPos;

        Song item = getItem(pos);

        int rowType = getItemViewType(pos);

        // A new row is inflated by its type, and its views are cached in a holder set as the tag.
        // A recycled row reuses that holder, which works because the ListView hands back only
        // views of the same type.
        if (convertView == null) {
            if (rowType == 1) {
                convertView = LayoutInflater.from(context).inflate(R.layout.playlist_item_ads, parent, false);
                adViewHolder = new AdViewHolder();

                adViewHolder.adContainer = convertView.findViewById(R.id.llAds);

                adViewHolder.songNumTextView = (TextView) convertView.findViewById(R.id.songNumTextView);
                adViewHolder.songTitleTextView = (TextView) convertView.findViewById(R.id.songTitle);

                // Inflated once per ad row without being attached, then placed into llAds when an
                // ad is bound.
                adViewHolder.adView = (NativeAdView) LayoutInflater.from(context).inflate(R.layout.ad_native_ver, adViewHolder.adContainer, false);
                convertView.setTag(adViewHolder);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.songNumTextView = (TextView) convertView.findViewById(R.id.songNumTextView);
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.songTitle);
                viewHolder.subTitleTextView = (TextView) convertView.findViewById(R.id.songSubTitle);

                convertView.setTag(viewHolder);
            }
        } else {
            if (rowType == 1) {
                adViewHolder = (AdViewHolder) convertView.getTag();
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
        }

        // row with a native ad
        if (rowType == 1) {
            int j = 0;

            // Color and typeface are reset first because a recycled row may still carry the red
            // italic highlight.
            adViewHolder.songTitleTextView.setTextColor(LocaleUtil.getCompatColor(context, R.color.itemTitle));
            adViewHolder.songNumTextView.setText(String.valueOf(pos+1));

            // Only the part before the first '|' is the title; plain rows show any second part as
            // a subtitle.
            String title = item.getTitle().split("\\|")[0];

            adViewHolder.songTitleTextView.setText(title);
            adViewHolder.songTitleTextView.setTypeface(null, Typeface.NORMAL);

            if (showAppName) {
                // An empty app name is filled from the first AppMenuItem with the same app, using
                // its category. The Song keeps the value, so later binds skip the search. With no
                // match it stays empty and nothing is appended.
                if (item.getAppName().isEmpty()) {
                    for ( j = 0; j < appState.appMenuItems.size(); j++) {
                        AppMenuItem appMenuItemlist = appState.appMenuItems.get(j);

                        if (item.getApp().equals(appMenuItemlist.getApp())  ){
                            item.setAppName(appMenuItemlist.getCategory());
                            break;
                        }

                    }
                }
                if (!item.getAppName().isEmpty()) {
                    adViewHolder.songTitleTextView.append("  (" + item.getAppName() + ")");
                }
            }

            // Red italics mark the row whose position equals AppState's currentSongIndex.
            if (pos == AppState.getInstance().currentSongIndex) {
                adViewHolder.songTitleTextView.setTextColor(Color.RED);
                adViewHolder.songTitleTextView.setTypeface(null, Typeface.ITALIC);
            }

            // Three-digit numbers, from row 100 (pos 99) on, get a smaller font; a recycled row
            // below that gets the layout's 18sp back.
            adViewHolder.songNumTextView.setTextSize(pos >= 99 ? 15 : 18);

            // on click
            adViewHolder.songTitleTextView.setOnClickListener(view -> handleItemClick(pos, view));

            // With no loaded ads the container is hidden, so the row shows only the song.
            if (NativeAdManager.Companion.getNativeAds().size() >0) {
                NativeAdManager.Companion.bindNativeAd(NativeAdManager.Companion.getRandomAd(), adViewHolder.adView);
                adViewHolder.adContainer.removeAllViews();
                adViewHolder.adContainer.addView(adViewHolder.adView);
                // A row first bound before any ad loaded had its container hidden.
                adViewHolder.adContainer.setVisibility(View.VISIBLE);
            } else {
                adViewHolder.adContainer.setVisibility(View.GONE);
            }

        } else {
            int j = 0;
            // Same reset as on ad rows, so that a recycled row loses an old highlight.
            viewHolder.titleTextView.setTextColor(LocaleUtil.getCompatColor(context, R.color.itemTitle));
            viewHolder.titleTextView.setTypeface(null, Typeface.NORMAL);

            viewHolder.songNumTextView.setText(String.valueOf(pos+1));

            String title = item.getTitle().split("\\|")[0];
            viewHolder.titleTextView.setText(title);

            // highlight the currently playing song in red italics
            if (pos == AppState.getInstance().currentSongIndex) {
                viewHolder.titleTextView.setTextColor(Color.RED);
                viewHolder.titleTextView.setTypeface(null, Typeface.ITALIC);
            }

            // A title with a '|' shows its second part as a visible subtitle; otherwise the
            // subtitle is hidden so a recycled row drops its old one.
            if (item.getTitle().split("\\|").length > 1) {
                viewHolder.subTitleTextView.setVisibility(View.VISIBLE);
                viewHolder.subTitleTextView.setText(item.getTitle().split("\\|")[1]);
            } else {
                viewHolder.subTitleTextView.setVisibility(View.GONE);
            }

            if (showAppName) {
                if (item.getAppName().isEmpty()) {
                    for ( j = 0; j < appState.appMenuItems.size(); j++) {
                        AppMenuItem appMenuItemlist = appState.appMenuItems.get(j);

                        if (item.getApp().equals(appMenuItemlist.getApp())  ){
                            item.setAppName(appMenuItemlist.getCategory());
                            break;
                        }

                    }
                }

                if (!item.getAppName().isEmpty()) {
                    viewHolder.titleTextView.append("  (" + item.getAppName() + ")");
                }
            }

            // Rows from position 99 (number 100) on get a 15sp number so three digits fit; lower
            // rows are set back to 18sp.
            viewHolder.songNumTextView.setTextSize(pos >= 99 ? 15 : 18);
        }

        return convertView;
    }

    public static class ViewHolder {
        public TextView songNumTextView, titleTextView, subTitleTextView;
    }

    public static class AdViewHolder {
        LinearLayout adContainer;
        NativeAdView adView;
        public TextView songNumTextView, songTitleTextView;

    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    /**
     * Receives the row position, which for ad rows is also the index into the song list.
     */
    public interface ItemClickListener {
        void onItemClick(int i);
    }
}
