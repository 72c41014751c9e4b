/*
 * Checks in one test that the app's resources fit the code that uses them, without starting the
 * app's own Application. A themed Host activity is built on the main thread, and three passes run
 * against it: every file in the layout folder is inflated and laid out, each class with a
 * _ViewBinding source file is bound to its listed layout, and each id in LOOKUPS is found and
 * type-checked. All passes share inflate(), which picks the context and parent the way the app
 * does, and inflateStubs(), which expands ViewStubs. A pass records failures in problems and
 * continues, and the single assertion at the end reports every problem at once.
 */
package com.prilaren.indie;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.view.MusicCropView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Every layout inflates (stubs too) and lays out; every ViewBinding binds its layout; every id the code
 * looks up with findViewById is there with the type the code casts it to. Runs without the real App:
 * only the resources are under test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {

    /** The ids the code looks up with findViewById, per layout, with the type its field or cast has. */
    private static final String[] LOOKUPS = {
            "dialog_loading: ll_progress LinearLayout, tv_progress TextView, tv_tip TextView",
            "activity_photo_list: tv_title TextView, tv_done TextView, ll_folders_panel LinearLayout, rv_folders album.view.SmartRecyclerView, rv_photos album.view.SmartRecyclerView, rv_selected album.view.SmartRecyclerView, ll_camera_menu LinearLayout, iv_back View, tv_take_photo View, tv_record_video View, tv_menu_cancel View",
            "album_item_folder: iv_cover ImageView, tv_name TextView, tv_count TextView, view_selected View",
            "album_item_photo: iv_photo ImageView, rv_duration TextView",
            "album_item_select: iv_photo ImageView, iv_delete ImageView, rv_duration TextView",
            "activity_feedback: rv_messages RecyclerView, et_input EditText, tv_back View, tv_send View",
            "item_crash_log: tv_time TextView, tv_count TextView, cb_resolve CheckBox, tv_exception_name TextView, tv_exception_trace TextView, ll_exception_content LinearLayout",
            "activity_crash_browse: rv_list RecyclerView, tv_back View, tv_unresolved TextView, tv_resolved TextView, tv_anr_unresolved TextView, tv_anr_resolved TextView",
            "dialog_crash_log: tv_crash_log TextView, tv_back View",
            "dialog_guide: tv_done View, view_guid_ripple GuideRippleView, iv_guid_gallery RoundedImageView",
            "dialog_interact: tv_tip_content TextView, tv_done TextView, tv_inactive TextView, tv_active TextView, iv_image_title ImageView, tv_title TextView, iv_text_title_icon ImageView, cl_panel ConstraintLayout, done_bg View",
            "dialog_new: tv_title TextView, tv_tip TextView, tv_done TextView, ll_pointer LinearLayout, vp_show ViewPager, iv_close View",
            "dialog_progress: rl_progress RelativeLayout, tv_progress TextView, tv_tip TextView, view_progress ProgressView, tv_cancel TextView",
            "dialog_rate: iv_close ImageView, fivestar Button, unlike Button, star ImageView",
            "dialog_route: view_close View, iv_menu_photo RoundedImageView, iv_menu_video RoundedImageView, view_video_muen_mask View, view_cancel View",
            "dialog_text_input: iv_cancel ImageView, iv_done ImageView, et_input EditText",
            "dialog_tip: ll_panel LinearLayout, tv_tip_title TextView, tv_title_postfix TextView, tv_tip TextView, tv_ok TextView, iv_title_icon ImageView",
            "activity_main: stub_top_second_menu ViewStub, rv_ratios RecyclerView, iv_ratio_menu_triangle ImageView, ll_more_menus LinearLayout, iv_more_menu_triangle ImageView, tv_menu_flash TextView, tv_menu_touch TextView, tv_menu_timer TextView, tv_touch_tip TextView, iv_menu_vip View, stub_adjust ViewStub, rl_overlayer RelativeLayout, rv_effects_list SmartRecyclerView, rv_filters_list SmartRecyclerView, rv_categories SmartRecyclerView, cl_adjust_panel ConstraintLayout, iv_adjust_cancel ImageView, iv_adjust_done ImageView, ll_seekBars_panel LinearLayout",
            "activity_phone_sound: recycler_view RecyclerView, back_btn View",
            "activity_save: rl_watermark View",
            "activity_setting: tv_setting View, tv_pro_user_title TextView, tv_copyright TextView, tv_up_tip TextView, tv_upgrade View, tv_join TextView, ll_remove_watermark View, l1 View, iv_vip_icon View, tv_pro_user_tip View",
            "activity_sub_info: tv_sub_info TextView, iv_back View",
            "activity_vip: root_rl View, iv_back View, tv_monthly_price TextView, tv_confirm_tip TextView, tv_yearly_price TextView, tv_yearly_tip TextView, tv_onetime_price TextView, tv_sub_tip TextView, view_scroller View, rl_review_panel View, tv_go_review View, iv_top_zone View, view_top_zone_anchor View, tv_monthly_free_tip View, tv_onetime_tip View, tv_confirm TextView",
            "activity_edit: stub_panel_crop ViewStub, cl_crop_panel ConstraintLayout, touch_view TransformView, iv_ratio_menu ImageView, iv_transpose_menu ImageView, iv_bgcolor_menu ImageView, cl_transpose ConstraintLayout, seekbar_bg_blur SeekBar, tv_transpose_rotate TextView, tv_transpose_flip_horizontal TextView, tv_transpose_flip_vertical TextView, rv_list_crop SmartRecyclerView, stub_list_panel ViewStub, stub_effect_adjust ViewStub, stub_music_panel ViewStub, cl_music_panel ConstraintLayout, ll_music_add LinearLayout, iv_music_delete ImageView, iv_music_volume ImageView, iv_music_replace ImageView, tv_music_title TextView, view_music_crop MusicCropView, cl_music_volume_panel ConstraintLayout, seekbar_video_volume SeekBar, seekbar_music_volume SeekBar, iv_video_volume_icon ImageView, iv_music_volume_icon ImageView, iv_music_volume_cancel View, iv_music_volume_done View, stub_panel_text ViewStub, cl_text_panel ConstraintLayout, rv_text_list SmartRecyclerView, iv_text_font ImageView, iv_text_color ImageView, iv_anim_text ImageView, fl_text FrameLayout",
            "panel_main_shot: iv_picture ImageView, iv_photo_delete ImageView, iv_photo_done ImageView, iv_shot_edit ImageView",
            "item_animtext_view: iv_menu_vip ImageView, iv_selected ImageView, view_mask View, view_mask_bg View, fl_show FrameLayout",
            "item_animtext_color: rl_color_item RelativeLayout, view_show View, iv_selected ImageView, view_border View",
            "item_animtext_font: iv_show ImageView, pb_download ProgressBar, iv_menu_vip ImageView, iv_selected ImageView, view_mask View, view_mask_bg View",
            "item_category: tv_name TextView",
            "item_libmusic_category: tv_category TextView, iv_line ImageView",
            "item_effect_none: iv_show ImageView",
            "item_effect_return: iv_show ImageView, tv_name TextView",
            "item_libmusic: iv_cover ImageView, tv_name TextView, tv_tag TextView, tv_duration TextView, iv_favorite ImageView, iv_download ImageView, tv_progress TextView, iv_select ImageView, rl_play_panel RelativeLayout, iv_play ImageView, tv_play_time TextView, seekbar_play SeekBar, iv_free ImageView, line View",
            "item_phone_sound: title_label TextView, duration_label TextView, play_btn ImageView, add_btn ImageView",
            "item_ratio_edit: iv_menu_ratio ImageView, tv_ratio TextView",
            "item_ratio_main: iv_menu_ratio ImageView",
            "item_vip_image: iv_show ImageView, tv_tip TextView",
            "view_music_crop: scroll_view CustomScrollView, view_music_segment View, view_wave WaveView, tv_start_time TextView, tv_end_time TextView",
    };

    /** Each ViewBinding target (under com.prilaren.indie) and the layout it binds, then the stubs inflated before binding. */
    private static final String[] BINDINGS = {
            "activity.MainActivity activity_main", "activity.EditActivity activity_edit",
            "activity.panel.EditListPanel activity_edit stub_list_panel stub_effect_adjust",
            "activity.VideoCropActivity activity_video_crop", "activity.SaveActivity activity_save",
            "activity.SettingActivity activity_setting", "activity.VipActivity activity_vip",
            "activity.MusicActivity activity_music", "dialog.LoadingDialog dialog_loading",
            "adapter.EffectAdapter$NormalItemHolder item_effect", "adapter.FilterAdapter$NormalItemHolder item_filter",
            "adapter.AnimTextAdapter$NoneItemHolder item_animtext_none",
    };

    /**
     * Searched in order for type names without a dot, and the first package where the class loads
     * wins. For example, "View" fails as android.widget.View and then loads as android.view.View.
     */
    private static final String[] TYPE_PACKAGES = {"android.widget.", "android.view.", "androidx.constraintlayout.widget.",
            "androidx.recyclerview.widget.", "androidx.viewpager.widget.", "com.prilaren.indie.view.", "com.makeramen.roundedimageview."};

    /** An AppCompat screen in the app's theme, as the app's activities are. */
    public static class Host extends AppCompatActivity {
        /**
         * The theme is set before AppCompatActivity's onCreate runs, so the AppCompat delegate is
         * set up with the app's theme and not the manifest default.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The app's theme must be in place before AppCompatActivity's onCreate sets up its
            // delegate.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Filled by all three passes. A fresh list comes with each test instance, so it starts empty.
     */
    private final List<String> problems = new ArrayList<>();
    /**
     * Used as the context for every inflation. It is assigned inside the main-thread block before
     * any pass runs.
     */
    private Activity host;

    @Test
    public void layoutsInflateAndHoldTheViewsTheCodeUses() {
        // @Config names the plain Application, so the app's static context is set by hand before
        // any view is built.
        App.appContext = RuntimeEnvironment.getApplication();
        // All inflation and binding happens in one main-thread call. Problems are only collected
        // there, and the assertion runs afterwards on the test thread.
        AppHost.onMain(() -> {
            host = Robolectric.buildActivity(Host.class).setup().get();
            inflateAll();
            bindAll();
            lookUpAll();
            return null;
        });
        // The message starts with the count and then lists each problem on its own line.
        assertTrue(problems.size() + " problems:\n" + String.join("\n", problems), problems.isEmpty());
    }

    private void inflateAll() {
        // list() returns null when the folder is missing, and the assertion catches that as well
        // as an empty folder.
        String[] files = new File("src/main/res/layout").list();
        assertTrue("layout folder listed", files != null && files.length > 0);
        // Sorting makes the report order the same on every run, whatever order the file system
        // returns.
        Arrays.sort(files);
        for (String file : files) {
            String name = file.replace(".xml", "");
            try {
                View root = inflate(name);
                // inflate() gives layouts named with item_ a RecyclerView parent, so their root
                // should get RecyclerView.LayoutParams. Any other params type is reported.
                if (name.contains("item_") && !(root.getLayoutParams() instanceof RecyclerView.LayoutParams)) {
                    problems.add(name + ": root has no RecyclerView.LayoutParams");
                }
                inflateStubs(root, null);
                // Width is exactly 1080 and height at most 1920, so each layout is measured and
                // then laid out at its measured size.
                root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
                root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            } catch (Throwable t) {
                problems.add(name + ": " + rootCause(t));
            }
        }
    }

    private void bindAll() throws Exception {
        List<String> bindingFiles;
        // Finds the _ViewBinding source files and turns each path into its target class name. For
        // example, src/main/java/com/prilaren/indie/activity/MainActivity_ViewBinding.java becomes
        // com.prilaren.indie.activity.MainActivity.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            bindingFiles = files.map(Path::toString).filter(f -> f.endsWith("_ViewBinding.java"))
                    .map(f -> f.substring("src/main/java/".length(), f.length() - "_ViewBinding.java".length()).replace('/', '.'))
                    .collect(Collectors.toList());
        }
        for (String target : bindingFiles) {
            // A BINDINGS entry splits on spaces into the target under com.prilaren.indie, the
            // layout, and then the stubs to expand. A target with no entry is reported rather than
            // skipped silently.
            String[] parts = Arrays.stream(BINDINGS).map(b -> b.split(" "))
                    .filter(b -> target.equals("com.prilaren.indie." + b[0])).findFirst().orElse(null);
            if (parts == null) {
                problems.add(target + "_ViewBinding: no layout known for it in BINDINGS");
                continue;
            }
            try {
                View root = inflate(parts[1]);
                // Only the listed stubs are inflated. An entry with no stubs passes an empty list,
                // which expands none, while null would expand all of them.
                inflateStubs(root, Arrays.asList(parts).subList(2, parts.length));
                Class<?> type = Class.forName(target);
                Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe"); // a bare target, as no constructor ran
                unsafe.setAccessible(true);
                // allocateInstance creates the target without running any constructor, so the
                // binding runs against an object whose view fields are still unset.
                Object instance = ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(type);
                // The binding's constructor takes the target and the root view. Any error it
                // throws arrives wrapped by reflection, and rootCause below unwraps it.
                Class.forName(target + "_ViewBinding").getConstructor(type, View.class).newInstance(instance, root);
            } catch (Throwable t) {
                problems.add(target + "_ViewBinding on " + parts[1] + ": " + rootCause(t));
            }
        }
    }

    private void lookUpAll() {
        for (String line : LOOKUPS) {
            // The text before the first colon is the layout name, and the entries start two
            // characters later, after ": ".
            String layout = line.substring(0, line.indexOf(':'));
            try {
                View root = inflate(layout);
                // Inflating a ViewStub takes the stub out of the hierarchy, so stub ids are
                // checked first and the other ids only after every stub is expanded.
                for (boolean stubs : new boolean[]{true, false}) { // the stubs themselves, then what they inflate
                    if (!stubs) {
                        inflateStubs(root, null);
                    }
                    for (String entry : line.substring(layout.length() + 2).split(", ")) {
                        String[] idAndType = entry.split(" ");
                        // For each pass, only the entries whose listed type matches that pass are
                        // checked: ViewStub entries in the first pass, all others in the second.
                        if (idAndType[1].equals("ViewStub") == stubs) {
                            check(layout, root, idAndType);
                        }
                    }
                }
            } catch (Throwable t) {
                problems.add(layout + ": " + rootCause(t));
            }
        }
    }

    private void check(String layout, View root, String[] idAndType) throws Exception {
        // The id is looked up by name through reflection on R.id, so a name absent there throws
        // rather than returning null.
        View view = root.findViewById(R.id.class.getField(idAndType[0]).getInt(null));
        Class<?> type = type(idAndType[1]);
        if (view == null) {
            problems.add(layout + ": no view " + idAndType[0]);
        } else if (type == null || !type.isInstance(view)) {
            problems.add(layout + ": " + idAndType[0] + " is " + view.getClass().getName() + ", code casts to " + idAndType[1]);
        }
    }

    /** Inflates as the app does: dialogs in the Dialog style, items into a RecyclerView, MusicCropView's merge layout by MusicCropView. */
    private View inflate(String name) throws Exception {
        int id = R.layout.class.getField(name).getInt(null);
        // Dialog layouts get the Dialog style wrapped around the host's theme. All other layouts
        // use the host's theme directly.
        Context context = name.startsWith("dialog_") ? new ContextThemeWrapper(host, R.style.Dialog) : host;
        // view_music_crop is built through MusicCropView's constructor rather than inflated by
        // name, so it is returned before any parent is chosen.
        if (name.equals("view_music_crop")) {
            return new MusicCropView(context, null);
        }
        RecyclerView list = new RecyclerView(context);
        // RecyclerView needs a layout manager to create layout params for a child, so one is set
        // before the list is used as a parent.
        list.setLayoutManager(new LinearLayoutManager(context));
        ViewGroup parent = name.contains("item_") ? list : new FrameLayout(context);
        // With attachToRoot false, the parent only supplies the root's layout params. The root is
        // returned without being added to it.
        return LayoutInflater.from(context).inflate(id, parent, false);
    }

    /** Inflates the named ViewStubs under the view, or all of them (also those the inflated ones hold) when names is null. */
    private static void inflateStubs(View view, List<String> names) {
        if (view instanceof ViewStub) {
            // With a names list, a stub's id is turned into its entry name to compare. A stub
            // without an id would make that lookup throw.
            if (names == null || names.contains(view.getResources().getResourceEntryName(view.getId()))) {
                // The view the stub inflated is searched too, so stubs nested inside it are
                // expanded under the same rule.
                inflateStubs(((ViewStub) view).inflate(), names);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // An inflated stub takes its place at the same index, so the loop goes on to the next
            // child without skipping any.
            for (int i = 0; i < group.getChildCount(); i++) {
                inflateStubs(group.getChildAt(i), names);
            }
        }
    }

    private static Class<?> type(String name) {
        // A name with a dot is taken as relative to com.prilaren. For example,
        // album.view.SmartRecyclerView becomes com.prilaren.album.view.SmartRecyclerView.
        for (String pkg : name.contains(".") ? new String[]{"com.prilaren."} : TYPE_PACKAGES) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        // Reached when no package yields the class, and check() then reports a mismatch.
        return null;
    }

    private static String rootCause(Throwable t) {
        // Follows the cause chain to its last link. For example, an error thrown inside a binding
        // constructor comes back as the exception it threw, not as the reflection wrapper.
        while (t.getCause() != null) {
            t = t.getCause();
        }
        return t.toString();
    }
}
