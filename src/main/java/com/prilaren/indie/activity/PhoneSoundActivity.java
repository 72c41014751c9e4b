/*
 * Lists audio from the device's library sorted by title and lets the user pick one track to hand
 * back to the caller. onCreate wires a vertical list to a PhoneMusicAdapter and starts loadMusic
 * on a background thread, which sorts the list with TitleComparator and passes it to the adapter
 * on the UI thread. The adapter calls back into onMediaSelected, which checks the file extension
 * against supportedSuffixes, packs the choice into a Music extra, sets RESULT_OK and closes the
 * screen.
 */
package com.prilaren.indie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.adapter.PhoneMusicAdapter;
import com.prilaren.indie.billing.AudioLibrary;
import com.prilaren.indie.bean.Music;
import com.prilaren.indie.bean.PhoneMedia;
import com.prilaren.indie.util.ThreadUtil;
import com.prilaren.indie.util.ToastUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sourceforge.pinyin4j.PinyinHelper;

public class PhoneSoundActivity extends BaseActivity implements PhoneMusicAdapter.PhoneMediaSelectListener {
    private RecyclerView recyclerView;
    private PhoneMusicAdapter adapter;
    /**
     * Lowercase extensions accepted by onMediaSelected; filled in onCreate before the list can
     * deliver any selection.
     */
    private Set<String> supportedSuffixes = new HashSet<>(10);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_sound);
        getWindow().setBackgroundDrawable(null);
        initSupportedSuffixes();
        recyclerView = findViewById(R.id.recycler_view);
        findViewById(R.id.back_btn).setOnClickListener(this::onBackClicked);
        adapter = new PhoneMusicAdapter(this);
        recyclerView.setAdapter(adapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        ThreadUtil.runInBackground(this::loadMusic);
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Runs off the UI thread. A load failure shows a toast and leaves the list empty; sorting is
     * done here too, so the UI thread only receives the finished list.
     */
    private void loadMusic() {
        List<PhoneMedia> list;
        try {
            list = AudioLibrary.getInstance().loadAudioByAlbum().get("");
        } catch (Exception e) {
            ToastUtil.showShort("Music load failed");
            e.printStackTrace();
            return;
        }
        Collections.sort(list, new TitleComparator());
        // The screen may have closed during loading; skipping the post keeps the adapter from
        // being fed after finish.
        if (isFinishingOrDestroyed()) {
            return;
        }
        runOnUiThread(() -> showMusicList(list));
    }

    private void showMusicList(List<PhoneMedia> list) {
        adapter.setMediaList(list);
    }

    private void initSupportedSuffixes() {
        supportedSuffixes.add("mp3");
        supportedSuffixes.add("wav");
        supportedSuffixes.add("m4a");
        supportedSuffixes.add("aac");
        supportedSuffixes.add("ogg");
        supportedSuffixes.add("flac");
        supportedSuffixes.add("wma");
        supportedSuffixes.add("ape");
    }

    @Override
    public void onMediaSelected(PhoneMedia phoneMedia) {
        String path = phoneMedia.path;
        if (path == null) return;
        // Takes everything after the last dot: "/music/Song.MP3" gives "MP3", which lowercases to
        // "mp3" and is accepted. A path with no dot yields the whole path, which matches no entry
        // and is rejected.
        String suffix = path.substring(path.lastIndexOf(".") + 1);
        if (!supportedSuffixes.contains(suffix.toLowerCase())) {
            ToastUtil.showShort(getString(R.string.format_not_support));
            return;
        }
        // The pick goes back as a free Music holding the path and title, read by the caller from
        // the "music" extra of the result.
        Music music = new Music();
        music.free = true;
        music.path = path;
        music.libMusicName = phoneMedia.title;
        Intent intent = new Intent(this, MusicActivity.class);
        intent.putExtra("music", music);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Stops any preview audio the adapter started so it does not outlive the screen.
            adapter.stopPlayback();
        }
    }

    /**
     * Titles starting with a digit go last; otherwise characters are compared one by one through
     * their pinyin reading, and when one title is a prefix of the other the shorter comes first. A
     * null title compares equal to anything.
     */
    public class TitleComparator implements Comparator<PhoneMedia> {

        @Override
        public int compare(PhoneMedia o1, PhoneMedia o2) {
            if (o1.title == null || o2.title == null) {
                return 0;
            }
            //以数字开头的标题排在后面
            if (o1.title.length() > 0 && o2.title.length() > 0) {
                char c = o1.title.charAt(0);
                char c1 = o2.title.charAt(0);
                boolean isDigit1 = c >= '0' && c <= '9';
                boolean isDigit2 = c1 >= '0' && c1 <= '9';
                if (isDigit1 && !isDigit2) {
                    return 1;
                }
                if (!isDigit1 && isDigit2) {
                    return -1;
                }
            }
            // The first differing position decides. For "abc" against "Abd", 'a' and 'A' have no
            // pinyin and match ignoring case but differ exactly, so "a".compareTo("A") returns 32
            // and "Abd" sorts first even though 'c' < 'd'.
            for (int i = 0; i < o1.title.length() && i < o2.title.length(); i++) {
                char c = o1.title.charAt(i);
                char c1 = o2.title.charAt(i);
                //非增补字符时按拼音比较
                if (!Character.isSupplementaryCodePoint(c) && !Character.isSupplementaryCodePoint(c1)) {
                    String s1 = toPinyin(c);
                    String s2 = toPinyin(c1);
                    //没有拼音的字符排在后面
                    if (s1 == null && s2 != null) {
                        return 1;
                    } else if (s1 != null && s2 == null) {
                        return -1;
                    }
                    //字符非中文字符
                    if (s1 == null) {
                        s1 = c + "";
                    }
                    if (s2 == null) {
                        s2 = c1 + "";
                    }
                    //先忽略大小写比较，相同时再区分大小写
                    if (s1.toLowerCase().equals(s2.toLowerCase())) {
                        if (!s1.equals(s2)) {
                            return s1.compareTo(s2);
                        }
                    } else {
                        return s1.toLowerCase().compareTo(s2.toLowerCase());
                    }

                } else {
                    if (c != c1) {
                        return c - c1;
                    }
                }
            }
            // Every shared position matched, so the shorter title wins: "Love" against "Love Song"
            // gives 4 - 9 = -5.
            return o1.title.length() - o2.title.length();
        }

        /**
         * Gives the first pinyin reading of a Chinese character, or null when pinyin4j has none,
         * as for Latin letters, digits and punctuation.
         */
        private String toPinyin(char e) {
            String[] pinyinStringArray = PinyinHelper.toHanyuPinyinStringArray(e);
            if (pinyinStringArray == null) {
                return null;
            } else {
                return pinyinStringArray[0];
            }
        }
    }
}
