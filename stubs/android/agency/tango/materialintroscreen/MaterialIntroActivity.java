// Stand-in for material-intro-screen: shows the added slides one at a time, in the slide's
// background colour with its buttons colour on the bar and the status bar, with a back button, a
// next button and, for a slide added with a MessageButtonBehaviour, a message button.
// Next on a slide with permissions to grant asks for them (request code 15621); otherwise, and
// when the permissions' answer arrives, it moves on only if the needed permissions are granted and
// canMoveFurther() allows, else it shows why in a toast. Next after the last slide finishes; back
// goes to the previous slide, or leaves on the first.
package agency.tango.materialintroscreen;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MaterialIntroActivity extends AppCompatActivity {
    /** A fixed id, so that the fragment manager finds the container again after a re-creation. */
    private static final int SLIDE_CONTAINER_ID = 0x00ab1001;

    private final List<SlideFragment> slides = new ArrayList<>();
    private final List<MessageButtonBehaviour> messageButtons = new ArrayList<>();
    private int current;

    private LinearLayout root;
    private LinearLayout bar;
    private Button backButton;
    private Button messageButton;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = savedInstanceState == null ? 0 : savedInstanceState.getInt("material_intro_slide", 0);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        container.setId(SLIDE_CONTAINER_ID);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        backButton = new Button(this);
        backButton.setText("Back");
        backButton.setOnClickListener(v -> onBackPressed());
        messageButton = new Button(this);
        messageButton.setOnClickListener(v -> messageButtons.get(current).clickListener.onClick(v));
        nextButton = new Button(this);
        nextButton.setOnClickListener(v -> next());
        for (Button button : new Button[] { backButton, messageButton, nextButton }) {
            button.setTextColor(Color.WHITE);
            button.setBackgroundColor(Color.TRANSPARENT);
        }
        bar.addView(backButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        bar.addView(messageButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(nextButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        // A slide's colours are known once its view exists.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                if (current < slides.size() && f == slides.get(current)) {
                    updateControls();
                }
            }
        }, false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!slides.isEmpty()) {
            showSlide(Math.min(current, slides.size() - 1));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("material_intro_slide", current);
    }

    public void addSlide(SlideFragment slideFragment) {
        addSlide(slideFragment, null);
    }

    public void addSlide(SlideFragment slideFragment, MessageButtonBehaviour messageButtonBehaviour) {
        slides.add(slideFragment);
        messageButtons.add(messageButtonBehaviour);
    }

    @Override
    public void onBackPressed() {
        if (current > 0) {
            showSlide(current - 1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == SlideFragment.PERMISSIONS_REQUEST_CODE && current < slides.size()) {
            moveOn();
        }
    }

    /**
     * Slides change only through these buttons and back here; in the library, the pager also lets
     * the user swipe between slides.
     */
    private void next() {
        SlideFragment slide = slides.get(current);
        if (slide.hasAnyPermissionsToGrant()) {
            slide.askForPermissions();
            return;
        }
        moveOn();
    }

    private void moveOn() {
        SlideFragment slide = slides.get(current);
        if (slide.hasNeededPermissionsToGrant()) {
            Toast.makeText(this, "Please grant the permissions that this slide asks for.", Toast.LENGTH_SHORT).show();
        } else if (!slide.canMoveFurther()) {
            Toast.makeText(this, slide.cantMoveFurtherErrorMessage(), Toast.LENGTH_SHORT).show();
        } else if (current == slides.size() - 1) {
            finish();
        } else {
            showSlide(current + 1);
        }
    }

    private void showSlide(int index) {
        current = index;
        getSupportFragmentManager().beginTransaction()
                .replace(SLIDE_CONTAINER_ID, slides.get(index))
                .commitNow();
        updateControls();
    }

    private void updateControls() {
        SlideFragment slide = slides.get(current);
        MessageButtonBehaviour behaviour = messageButtons.get(current);
        messageButton.setVisibility(behaviour == null ? View.INVISIBLE : View.VISIBLE);
        messageButton.setText(behaviour == null ? null : behaviour.message);
        nextButton.setText(current == slides.size() - 1 ? "Done" : "Next");

        if (slide.backgroundColor() != 0) {
            root.setBackgroundColor(ContextCompat.getColor(this, slide.backgroundColor()));
        }
        if (slide.buttonsColor() != 0) {
            int buttonsColor = ContextCompat.getColor(this, slide.buttonsColor());
            bar.setBackgroundColor(buttonsColor);
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(buttonsColor);
            }
        }
    }
}
