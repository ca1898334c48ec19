package com.calnozo.kingsolo.score;

import app.compat.CompatHelper;
import app.compat.DeviceCompat;

import app.scoring.AchievManager;
import app.scoring.AchievRecord;
import app.scoring.Achiev;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.R;

/**
 * Details of one achievement, opened from the achievements list of the statistics: icon, title,
 * description, the achievement's own text, progress and unlock time.
 */
public class AchievDtlsActivity extends Activity
{

/** Intent extra holding the Achiev to show. */
public static final String EXTRA_ACHIEVEMENT = "com.calnozo.kingsolo.Achievement";

/////////////////////////////////////////////////////////////////////////////

@Override
public final void attachBaseContext(Context context)
{
    KingSolo root = (KingSolo) context.getApplicationContext();
    super.attachBaseContext(DeviceCompat.wrapLocale(context, root.locale));
}

/////////////////////////////////////////////////////////////////////////////

@Override
public final void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);

    DeviceCompat.adjustDensity(getResources());

    KingSolo app = (KingSolo) getApplication();
    Resources res = getResources();
    AchievManager store = app.achievements;
    Achiev ach = (Achiev) CompatHelper.getSerializableExtra(getIntent(), EXTRA_ACHIEVEMENT, Achiev.class);

    setContentView(R.layout.achv_dtls);
    app.applyBackground(this, R.id.root, false);

    AchievRecord rec = store.getRecord(ach);
    // No record counts as no progress.
    int progress = (rec == null ? 0 : rec.progress);
    int goal = ach.goal;

    // the heading as in the unlock popup once reached: secret achievements have their own title
    // and colour; one not reached yet has the plain title of the list
    TextView heading = (TextView) findViewById(R.id.title);
    // The secret title wins whether or not the goal is reached.
    heading.setText(ach.isSecret() ? R.string.ttlAchContra : progress >= goal ? R.string.ttlAchieve : R.string.stsTabAchv);
    if (ach.isSecret() || progress >= goal)
        heading.setBackgroundColor(CompatHelper.resolveColor(res, ach.isSecret() ? R.color.achContra : R.color.achUnlock));

    ((ImageView) findViewById(R.id.mmImg)).setImageResource(ach.nameRes);
    ((TextView) findViewById(R.id.label)).setText(ach.titleRes);
    ((TextView) findViewById(R.id.descr)).setText(ach.descRes);

    TextView text = (TextView) findViewById(R.id.message);
    if (ach.textRes != 0)
        text.setText(ach.textRes);
    else
        text.setVisibility(View.GONE);

    // progress towards the goal, and the unlock time once reached
    TextView value = (TextView) findViewById(R.id.value);
    // Progress is capped at the goal. For example, 7 of 5 shows "5 / 5 (100.0%)" and 3 of 8 shows
    // "3 / 8 (37.5%)". The app locale decides the digits and separators.
    if (progress > 0)
        value.setText(String.format(app.locale, "%d / %d (%.1f%%)", Math.min(progress, goal), goal,
                100 * (float) Math.min(progress, goal) / goal));
    else
        value.setText(R.string.gmsUnav);

    TextView saved = (TextView) findViewById(R.id.saved);
    // A zero unlock time hides the line even when the goal is reached.
    if (rec != null && progress >= goal && rec.unlockTime != 0)
        saved.setText(CompatHelper.formatDateTime(this, rec.unlockTime));
    else
        saved.setVisibility(View.GONE);
}

/////////////////////////////////////////////////////////////////////////////

@Override
public final void onStart()
{
    super.onStart();

    ((KingSolo) getApplication()).showStartingToast();
}

}
