package net.mimevex.android.gunsafe;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Does the host's part under Robolectric and starts the app from its launcher intent. */
final class AppHarness {

    private AppHarness() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The manifest's providers, which Robolectric does not start by itself: WorkManager's start-up
     * and the app's FileProvider (its paths come from its constructor, so FileProvider.getUriForFile
     * works only once the provider is made, as the host does at process start).
     */
    static void startHost() {
        // WorkManager and androidx.startup keep their instance in statics, which outlive the
        // application of an earlier test: one made on another application is dropped, so that
        // this start's provider initialises WorkManager on this test's application.
        WorkManagerImpl current = ReflectionHelpers.getStaticField(WorkManagerImpl.class, "sDefaultInstance");
        if (current != null && current.getApplicationContext() != context()) {
            ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
            ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
            ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        }
        Robolectric.setupContentProvider(InitializationProvider.class,
                "net.mimevex.android.gunsafe.androidx-startup");
        Robolectric.buildContentProvider(MyFileProvider.class).create();   // with the manifest's info
    }

    static Intent launcherIntent() {
        Context context = context();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Launches the activity of the launcher intent and lets its start-up run. */
    static ActivityController<? extends Activity> start() {
        startHost();
        Intent intent = launcherIntent();
        ActivityController<? extends Activity> controller;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The title, the tabs and the rows that the screen shows. */
    static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder();
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null)
            sb.append("Title: ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append('\n');
        else
            sb.append("Title: ").append(activity.getTitle()).append('\n');
        View root = activity.getWindow().getDecorView();
        for (TabLayout tabs : find(root, TabLayout.class)) {
            sb.append("Tabs:");
            for (int i = 0; i < tabs.getTabCount(); i++)
                sb.append(i == tabs.getSelectedTabPosition() ? " [" : " ").append(tabs.getTabAt(i).getText())
                        .append(i == tabs.getSelectedTabPosition() ? "]" : "");
            sb.append('\n');
        }
        for (RecyclerView list : find(root, RecyclerView.class)) {
            if (!list.isShown())
                continue;
            for (String row : rows(list))
                if (!row.isEmpty())
                    sb.append("  ").append(row).append('\n');
        }
        return sb.toString();
    }

    /** The texts of each row of a list, laid out first. */
    static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (TextView text : find(list.getChildAt(i), TextView.class))
                if (text.isShown() && text.getText().length() > 0)
                    row.append(row.length() > 0 ? " | " : "").append(text.getText());
            rows.add(row.toString());
        }
        return rows;
    }

    /** Types the text into the field (item_text) of the dialog fragment with this tag and presses Done. */
    static void typeIntoDialog(FragmentActivity activity, String tag, String text) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        org.junit.Assert.assertNotNull(tag, dialog);
        EditText field = dialog.requireView().findViewById(R.id.item_text);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
    }

    /** The overlay button of the image viewer with this tooltip. */
    static View viewerButton(Dialog viewer, String tooltip) {
        for (FloatingActionButton button : find(viewer.getWindow().getDecorView(), FloatingActionButton.class))
            if (tooltip.contentEquals(button.getTooltipText()))
                return button;
        throw new AssertionError("no button " + tooltip);
    }

    static ViewPager2 viewerPager(Dialog viewer) {
        return find(viewer.getWindow().getDecorView(), ViewPager2.class).get(0);
    }

    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup && !(view instanceof RecyclerView && type != RecyclerView.class))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        return found;
    }
}
