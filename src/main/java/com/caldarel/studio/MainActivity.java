/*
 * Builds the whole single-activity interface in code, without layout XML, for turning a typed
 * script or prompt into video. The top bar switches between the "veo" model, which only produces
 * per-scene prompts to copy to an external page, and the "local" model, which fills an
 * Engine.Request and queues it on GenService for background generation. Settings such as model,
 * aspect, seconds and outputs live in fields, so they survive when showTab or refresh discards and
 * rebuilds every view. A receiver registered in onCreate turns progress, done and error broadcasts
 * into status text and a preview of the first produced asset. The projects tab lists assets held
 * by Store.
 */
package com.caldarel.studio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.InputStream;

public final class MainActivity extends Activity {

  /**
   * Packed ARGB ints with full alpha, passed straight to setBackgroundColor, setTextColor and
   * GradientDrawable.setColor.
   */
  private static final int BG = 0xFF0A0A0C, CARD = 0xFF1B1B21, CARD2 = 0xFF23232B;
  private static final int TXT = 0xFFF5F5F7, MUT = 0xFF9A9AA5, ACC = 0xFF8B5CF6, ACC2 = 0xFF22D3EE;
  private static final int GREEN = 0xFF059669;

  /**
   * Vertical container inside the ScrollView that every tab builder fills; its grandparent is the
   * root row, which refresh and showTab reach through getParent().getParent() to swap the bars at
   * child index 0 and 1.
   */
  private LinearLayout content;
  /**
   * model is "veo" or "local" as set by the top bar chips; tab holds the key of the tab last
   * passed to showTab.
   */
  private String model = "veo", aspect = "9:16", tab = "script";
  /**
   * seconds stays within ScriptPlan.clampSeconds' range because every change goes through
   * setSeconds; outputs is set only by the x1..x4 chips.
   */
  private int seconds = 60, outputs = 1;
  /**
   * Absolute path of the last picked image copied into files/uploads, or null; only prompt-mode
   * generation attaches it.
   */
  private String imagePath = null;
  /**
   * These widget references are reassigned on each buildGenerate, so they point at the views most
   * recently built.
   */
  private android.widget.EditText scriptBox, promptBox, secondsInput;
  private android.widget.SeekBar secondsSlider;
  private LinearLayout resultBox;
  private android.widget.ProgressBar progress;
  private TextView statusView, durationLabel, sceneInfo;
  /**
   * Text typed into each box, written on every change so a rebuilt generate screen can restore it.
   */
  private String savedPrompt = null, savedScript = null;
  /**
   * Asset currently previewed; set by the DONE broadcast or the projects "open" button, cleared
   * when the preview's delete removes it.
   */
  private Store.Asset lastAsset = null;
  /**
   * Last request sent to GenService, kept so the regenerate button can resend it with a fresh
   * seed.
   */
  private Engine.Request lastRequest = null;
  /**
   * Request code matched in onActivityResult to recognise the image picker's reply.
   */
  private static final int REQ_IMAGE = 7;
  /**
   * Kept so onDestroy can unregister the same instance.
   */
  private BroadcastReceiver receiver;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // POST_NOTIFICATIONS is a runtime permission from API 33; the answer is not checked, so the
    // screen builds whether or not it is granted.
    if (Build.VERSION.SDK_INT >= 33)
      requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(BG);
    // Right-to-left direction is inherited by child rows, so chips and buttons fill from the
    // right.
    root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

    // Child order is relied on elsewhere: top bar at index 0, tab bar at 1, scroll view at 2.
    root.addView(topBar());
    root.addView(tabBar());

    ScrollView scroll = new ScrollView(this);
    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(16), dp(12), dp(16), dp(24));
    scroll.addView(content);
    // Width -1 (match parent), height 0 with weight 1, so the scroll view takes all height left
    // under the two bars.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    setContentView(root);

    // Must run after setContentView attaches content under root, because showTab casts content's
    // grandparent.
    showTab("script");
    registerReceiverCompat();
    checkUpdateSilently();
  }

  @Override protected void onDestroy() {
    // An exception from unregistering is swallowed so super.onDestroy still runs.
    if (receiver != null) try { unregisterReceiver(receiver); } catch (Exception e) {}
    super.onDestroy();
  }

  /**
   * Rebuilt by refresh, so the chip matching the current model is drawn selected.
   */
  private View topBar() {
    LinearLayout bar = row();
    bar.setPadding(dp(16), dp(14), dp(16), dp(10));
    bar.addView(text("يوسف Studio", 22, TXT, true), new LinearLayout.LayoutParams(0, -2, 1));
    bar.addView(chip("Veo 3", model.equals("veo"), v -> { model = "veo"; refresh(); }));
    bar.addView(chip("محلي", model.equals("local"), v -> { model = "local"; refresh(); }));
    return bar;
  }

  private View tabBar() {
    HorizontalScrollView hs = new HorizontalScrollView(this);
    LinearLayout t = row();
    t.setPadding(dp(12), dp(4), dp(12), dp(8));
    // Each pair is the key that showTab switches on followed by the visible label.
    String[][] tabs = {
        {"generate","توليد فيديو"},{"script","سكريبت"},
        {"projects","مشاريعي"},{"settings","إعدادات"}};
    for (String[] tb : tabs)
      t.addView(chip(tb[1], tab.equals(tb[0]), v -> showTab(tb[0])));
    hs.addView(t);
    return hs;
  }

  /**
   * Replaces both bars and the content so chip highlights follow the new state; removing then
   * inserting at the same index keeps the tab bar at index 1.
   */
  private void refresh() {
    // re-render top bar chips + tabs + content for the current tab
    LinearLayout parent = (LinearLayout) (content.getParent().getParent());
    parent.removeViewAt(0); parent.addView(topBar(), 0);
    parent.removeViewAt(1); parent.addView(tabBar(), 1);
    showTab(tab);
  }

  private void showTab(String t) {
    // Set before the tab bar is rebuilt so the new tab's chip is the highlighted one.
    tab = t;
    LinearLayout parent = (LinearLayout) (content.getParent().getParent());
    parent.removeViewAt(1); parent.addView(tabBar(), 1);
    content.removeAllViews();
    // Cleared so a DONE broadcast arriving while projects or settings is shown makes showPreview
    // return early; buildGenerate sets it again.
    resultBox = null;
    // "generate" builds prompt mode, while "script" and any other key fall to default and build
    // script mode, e.g. showTab("script") runs buildGenerate(true).
    switch (t) {
      default: buildGenerate(true); break;
      case "generate": buildGenerate(false); break;
      case "projects": buildProjects(); break;
      case "settings": buildSettings(); break;
    }
  }

  /**
   * Builds either the script form or the prompt form, then the shared options, progress area and
   * an empty result box that showPreview and showVeoPrompts later fill.
   */
  private void buildGenerate(boolean script) {
    content.addView(text(script ? "عطيه السكريبت، وهو يوجّد ليك الفيديو" : "وصف الفيديو اللي بغيتي", 18, TXT, true));
    String modelDescription = model.equals("veo")
        ? "النموذج: Veo 3 — البرومبتات كيتوجدو هنا، والتوليد كيتم في Google Flow بحسابك."
        : "النموذج: محلي — الفيديو كيتصايب في هاتفك من صور وحركة كاميرا وصوت دارجة.";
    content.addView(text(modelDescription, 13, MUT, false));

    final android.widget.EditText box = new android.widget.EditText(this);
    box.setHint(script
        ? "لصق السكريبت كامل هنا…\nيوسف: أهلا بيكم في مراكش\nالوالدة: مرحبا بيك أولدي"
        : "مثال: راجل توصيل كيسوق موتور في درب قديم في مراكش وقت الغروب");
    box.setHintTextColor(MUT); box.setTextColor(TXT); box.setTextSize(16);
    box.setGravity(Gravity.TOP | Gravity.START);
    box.setMinLines(script ? 8 : 5);
    box.setBackground(round(CARD, 16));
    box.setPadding(dp(14), dp(12), dp(14), dp(12));
    // Storing the box in the mode's own field lets generate read the right one; saved text is
    // restored before the watcher is attached, so restoring does not fire it.
    if (script) {
      scriptBox = box;
      if (savedScript != null) box.setText(savedScript);
    } else {
      promptBox = box;
      if (savedPrompt != null) box.setText(savedPrompt);
    }
    box.addTextChangedListener(new android.text.TextWatcher() {
      public void beforeTextChanged(CharSequence s,int a,int b,int c) {}
      public void onTextChanged(CharSequence s,int a,int b,int c) {
        // Saved on every change so refresh, which rebuilds this box, keeps what was typed.
        if (script) savedScript = s.toString(); else savedPrompt = s.toString();
        updateSceneInfo(script);
      }
      public void afterTextChanged(android.text.Editable s) {}
    });
    content.addView(box, margins(-1,-2,0,10,0,0));

    if (!script) {
      // Label shows whether imagePath is already set; the picked image comes back through
      // onActivityResult.
      Button pickImg = button(imagePath == null ? "＋ رفع صورة (اختيارية)" : "✓ الصورة مختارة — بدّلها", CARD2, TXT);
      pickImg.setOnClickListener(v -> {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT); pick.setType("image/*");
        startActivityForResult(pick, REQ_IMAGE);
      });
      content.addView(pickImg, margins(-1,-2,0,10,0,0));
    } else {
      Button ex = button("مثال سكريبت جاهز", CARD2, TXT);
      // Setting the text fires the watcher, so the example is also stored in savedScript.
      ex.setOnClickListener(v -> box.setText(
          "يوسف: أهلا بيكم، اليوم غادي نوريكم مراكش القديمة.\n"
          +"الوالدة: رد بالك أولدي في الطريق.\n"
          +"يوسف: ما تخافيش، غادي نوصل الطلب في الوقت.\n"
          +"الزبون: شكرًا بزاف، وصلني الطلب سخون."));
      content.addView(ex, margins(-1,-2,0,10,0,0));
    }

    // ---- shared options ----
    content.addView(label("الشكل"));
    LinearLayout ar = row();
    // Each chip stores its value and refreshes so the selected highlight moves to it.
    ar.addView(chip("عمودي 9:16", aspect.equals("9:16"), v -> { aspect="9:16"; refresh(); }));
    ar.addView(chip("أفقي 16:9", aspect.equals("16:9"), v -> { aspect="16:9"; refresh(); }));
    ar.addView(chip("مربع 1:1", aspect.equals("1:1"), v -> { aspect="1:1"; refresh(); }));
    content.addView(ar);

    // duration: slider + exact number, up to 900s (15 min)
    content.addView(label("المدة — أنت اللي كتحددها"));
    durationLabel = text("", 17, TXT, true);
    content.addView(durationLabel);
    secondsSlider = new android.widget.SeekBar(this);
    // Progress 0..899 maps to 1..900 seconds, e.g. seconds 60 sets progress 59.
    secondsSlider.setMax(899);                       // 1..900
    secondsSlider.setProgress(seconds - 1);
    secondsSlider.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(android.widget.SeekBar s, int p, boolean u) {
        // Only user drags act; syncSlider is false because the slider already shows the value, and
        // setProgress calls from setSeconds pass u false, so they don't loop back.
        if (u) setSeconds(p + 1, false);
      }
      public void onStartTrackingTouch(android.widget.SeekBar s) {}
      public void onStopTrackingTouch(android.widget.SeekBar s) {}
    });
    content.addView(secondsSlider, margins(-1,-2,0,4,0,0));

    LinearLayout dr = row();
    secondsInput = new android.widget.EditText(this);
    secondsInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
    secondsInput.setText(String.valueOf(seconds));
    secondsInput.setTextColor(TXT);
    secondsInput.setBackground(round(CARD, 12));
    secondsInput.setPadding(dp(12), dp(8), dp(12), dp(8));
    dr.addView(secondsInput, new LinearLayout.LayoutParams(dp(110), -2));
    dr.addView(text("  ثانية (من 1 حتى 900)", 14, MUT, false));
    Button apply = button("طبّق", CARD2, TXT);
    apply.setOnClickListener(v -> {
      // A non-number or empty field lands in the catch and toasts; any number is passed on and
      // clamped by setSeconds.
      try { setSeconds(Integer.parseInt(secondsInput.getText().toString().trim()), true); }
      catch (Exception e) { toast("كتب عدد الثواني"); }
    });
    dr.addView(apply);
    content.addView(dr);

    // quick presets: up to 15 minutes
    HorizontalScrollView hp = new HorizontalScrollView(this);
    LinearLayout pr = row();
    int[] presets = {3, 5, 10, 30, 60, 180, 300, 600, 900};
    String[] plabels = {"3 ثواني","5 ثواني","10 ثواني","30 ثانية","دقيقة","3 دقائق","5 دقائق","10 دقائق","15 دقيقة"};
    for (int i = 0; i < presets.length; i++) {
      // Copied per iteration so each lambda keeps its own preset; a chip is highlighted only when
      // seconds equals its preset, so a typed 45 highlights none.
      int s = presets[i];
      pr.addView(chip(plabels[i], seconds == s, v -> { setSeconds(s, true); refresh(); }));
    }
    hp.addView(pr);
    content.addView(hp, margins(-1,-2,0,8,0,0));

    content.addView(label("عدد المخرجات"));
    LinearLayout oc = row();
    for (int n = 1; n <= 4; n++) {
      // n changes each pass, so a final copy is captured instead.
      final int nn = n;
      oc.addView(chip("x"+n, outputs==n, v -> { outputs = nn; refresh(); }));
    }
    content.addView(oc);

    // scene-split note
    sceneInfo = text("", 13, MUT, false);
    content.addView(sceneInfo, margins(-1,-2,0,10,0,0));
    // Filled after creation because these labels start empty and setSeconds may not have run on
    // this screen.
    updateDurationLabel();
    updateSceneInfo(script);

    Button go = button("وجد ليا الفيديو", ACC, 0xFFFFFFFF);
    go.setTextSize(19); go.setTypeface(Typeface.DEFAULT_BOLD);
    go.setPadding(dp(16), dp(16), dp(16), dp(16));
    go.setOnClickListener(v -> generate(script));
    content.addView(go, margins(-1,-2,0,14,0,0));

    // Horizontal bar starts hidden; setStatus shows it only for a percent from 0 to 99.
    progress = new android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100); progress.setVisibility(View.GONE);
    content.addView(progress, margins(-1,-2,0,12,0,0));
    statusView = text("", 14, MUT, false);
    content.addView(statusView);

    Button stop = button("وقف", 0xFF7F1D1D, 0xFFFFFFFF);
    // Percent -1 hides the bar without changing its progress.
    stop.setOnClickListener(v -> { GenService.cancelCurrent(); setStatus("كنوقف…", -1); });
    content.addView(stop, margins(-1,-2,0,8,0,0));

    resultBox = new LinearLayout(this);
    resultBox.setOrientation(LinearLayout.VERTICAL);
    content.addView(resultBox, margins(-1,-2,0,14,0,0));

    // Only the local model produces assets, so reopening this screen shows a preview only in that
    // mode.
    if (lastAsset != null && model.equals("local")) showPreview(lastAsset);
  }

  /**
   * Clamps s, updates the slider only when the change didn't come from it, rewrites the number
   * field and refreshes both labels.
   */
  private void setSeconds(int s, boolean syncSlider) {
    seconds = ScriptPlan.clampSeconds(s);
    if (syncSlider && secondsSlider != null) secondsSlider.setProgress(seconds - 1);
    if (secondsInput != null) secondsInput.setText(String.valueOf(seconds));
    updateDurationLabel();
    // Script mode is assumed whenever the current tab key is "script".
    updateSceneInfo(tab.equals("script"));
  }

  private void updateDurationLabel() {
    if (durationLabel != null)
      durationLabel.setText("المدة: " + ScriptPlan.describeDuration(seconds) + " (" + seconds + " ثانية)");
  }

  private void updateSceneInfo(boolean script) {
    if (sceneInfo == null) return;
    // The veo note takes its scene count from ScriptPlan.veoSceneCount(seconds); the local note is
    // fixed text.
    if (model.equals("veo")) {
      sceneInfo.setText("Veo 3: غادي يتقسّم على " + ScriptPlan.veoSceneCount(seconds)
          + " مشهد × 8 ثواني. التوليد في Flow بحسابك وكريديت يومي محدود، وما كيندمجش مجانًا داخل التطبيق.");
    } else {
      sceneInfo.setText("محلي: المشاهد والصوت كيتولدو في هاتفك والفيديو بالمدة المضبوطة. الحركة حركة كاميرا على صور، ماشي حركة حقيقية.");
    }
  }

  /**
   * Reads the trimmed text of the current mode's box and stops with a toast when empty; veo only
   * builds prompts, while local creates a Store project, fills a Request from the shared options
   * and queues it.
   */
  private void generate(boolean script) {
    String input = "";
    if (script && scriptBox != null) input = scriptBox.getText().toString().trim();
    else if (!script && promptBox != null) input = promptBox.getText().toString().trim();
    if (input.isEmpty()) { toast(script ? "لصق السكريبت أولًا" : "كتب وصف الفيديو أولًا"); return; }

    if (model.equals("veo")) { showVeoPrompts(input, script); return; }

    // Script projects get a fixed title; prompt projects are titled with the prompt text.
    Store.Project proj = Store.get(this).newProject(script ? "سكريبت" : input);
    Engine.Request r = new Engine.Request();
    r.projectId = proj.id; r.video = true; r.aspect = aspect; r.seconds = seconds; r.outputs = outputs;
    // Script mode uses the first line ScriptPlan.lines returns as the prompt, or a fixed word when
    // there are none.
    if (script) { r.script = input; r.prompt = firstLine(input); }
    else { r.prompt = input; if (imagePath != null) r.ingredientPaths.add(imagePath); }
    lastRequest = r;
    // Percent 2 makes the progress bar visible at once before any broadcast arrives.
    setStatus("بدا التوليد… يقدر ياخد وقت على حساب المدة", 2);
    GenService.enqueue(this, r);
  }

  private String firstLine(String s) {
    java.util.List<String> ls = ScriptPlan.lines(s);
    return ls.isEmpty() ? "فيديو" : ls.get(0);
  }

  private void showVeoPrompts(String input, boolean script) {
    // resultBox is set here because the button that leads here exists only in buildGenerate, which
    // creates it.
    resultBox.removeAllViews();
    java.util.List<String> prompts = ScriptPlan.veoPrompts(
        script ? input : "يوسف: " + input, seconds, aspect);
    resultBox.addView(text("برومبتات Veo 3 جاهزة ("+prompts.size()+" مشهد)", 17, TXT, true));
    resultBox.addView(text("انسخ كل برومبت ولصقو في Google Flow بحسابك، واختار Veo 3 والشكل "+aspect+". الكريديت المجاني اليومي محدود.", 13, MUT, false));
    for (int i = 0; i < prompts.size(); i++) {
      // Final per card so each copy button copies its own scene's prompt.
      final String p = prompts.get(i);
      LinearLayout card = new LinearLayout(this);
      card.setOrientation(LinearLayout.VERTICAL);
      card.setBackground(round(CARD, 16));
      card.setPadding(dp(14), dp(12), dp(14), dp(12));
      card.addView(text("المشهد " + (i + 1), 15, TXT, true));
      TextView body = text(p, 13, MUT, false);
      // Prompt text is laid out left-to-right even though the surrounding layout is right-to-left.
      body.setTextDirection(View.TEXT_DIRECTION_LTR);
      card.addView(body);
      Button copy = button("انسخ البرومبت", CARD2, TXT);
      copy.setOnClickListener(v -> {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("veo", p));
        toast("تنسخ البرومبت");
      });
      card.addView(copy, margins(-1,-2,0,8,0,0));
      resultBox.addView(card, margins(-1,-2,0,10,0,0));
    }
    Button open = button("افتح Google Flow", GREEN, 0xFFFFFFFF);
    open.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://flow.google.com/"))));
    resultBox.addView(open, margins(-1,-2,0,12,0,0));
    // Percent 100 hides the progress bar.
    setStatus("وجدات البرومبتات", 100);
  }

  private void showPreview(Store.Asset a) {
    // Returns when another tab is shown, since showTab clears resultBox.
    if (resultBox == null) return;
    resultBox.removeAllViews();
    resultBox.addView(text("معاينة الفيديو — شوفو قبل ما تحمّلو", 17, TXT, true));

    FrameLayout frame = new FrameLayout(this);
    frame.setBackground(round(0xFF000000, 16));
    final VideoView vv = new VideoView(this);
    vv.setVideoPath(a.path);
    MediaController mc = new MediaController(this);
    mc.setAnchorView(vv); vv.setMediaController(mc);
    // Player height by the asset's aspect: 16:9 is 220dp, 1:1 is 340dp, anything else (9:16) is 480dp.
    int h = dp(a.aspect.equals("16:9") ? 220 : a.aspect.equals("1:1") ? 340 : 480);
    frame.addView(vv, new FrameLayout.LayoutParams(-1, h));
    resultBox.addView(frame, margins(-1,-2,0,10,0,0));
    // Playback starts by itself once the file is prepared.
    vv.setOnPreparedListener(mp -> vv.start());

    LinearLayout act = row();
    Button dl = button("تحميل", GREEN, 0xFFFFFFFF);
    dl.setOnClickListener(v -> download(a));
    Button tt = button("صيفط لتيك توك", ACC, 0xFFFFFFFF);
    tt.setOnClickListener(v -> shareToTikTok(a));
    act.addView(dl, new LinearLayout.LayoutParams(0,-2,1));
    act.addView(tt, new LinearLayout.LayoutParams(0,-2,1));
    resultBox.addView(act, margins(-1,-2,0,10,0,0));

    LinearLayout act2 = row();
    Button again = button("عاود ولّد", CARD2, TXT);
    again.setOnClickListener(v -> {
      // A new seed from nanoTime makes the resent request differ; when no request was made this
      // session, e.g. an asset opened from projects, the click does nothing.
      if (lastRequest != null) { lastRequest.seed = System.nanoTime();
        setStatus("كنعاود التوليد…", 2); GenService.enqueue(this, lastRequest); }
    });
    Button del = button("حذف", 0xFF7F1D1D, 0xFFFFFFFF);
    del.setOnClickListener(v -> {
      Store.get(this).deleteAsset(a);
      // Reference comparison; clearing it stops a later rebuild from previewing the deleted file.
      if (lastAsset == a) lastAsset = null;
      resultBox.removeAllViews();
      toast("تحذف الفيديو");
    });
    act2.addView(again, new LinearLayout.LayoutParams(0,-2,1));
    act2.addView(del, new LinearLayout.LayoutParams(0,-2,1));
    resultBox.addView(act2, margins(-1,-2,0,8,0,0));

    if (a.script != null && !a.script.isEmpty())
      resultBox.addView(text("السكريبت:\n" + a.script, 13, MUT, false), margins(-1,-2,0,10,0,0));
  }

  private void shareToTikTok(Store.Asset a) {
    try {
      // The file is exposed through a content URI from ShareProvider, and the read grant flag lets
      // the receiving app open it.
      Uri u = ShareProvider.uriFor(getFilesDir(), new File(a.path));
      Intent share = new Intent(Intent.ACTION_SEND);
      share.setType("video/mp4"); share.putExtra(Intent.EXTRA_STREAM, u);
      share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      Intent tik = new Intent(share).setPackage("com.zhiliaoapp.musically");
      // Targets one app package first; if startActivity throws, such as when that app is absent, a
      // chooser over the plain share intent opens instead.
      try { startActivity(tik); } catch (Exception e) {
        startActivity(Intent.createChooser(share, "صيفط الفيديو"));
      }
    } catch (Exception e) { toast("ما قدرش يتصيفط: " + e.getMessage()); }
  }

  /**
   * Inserts a MediaStore video row under Movies/YousefStudio named with the current millis, then
   * copies the asset's bytes into the returned URI.
   */
  private void download(Store.Asset a) {
    try {
      String name = "yousef-studio-" + System.currentTimeMillis() + ".mp4";
      ContentValues cv = new ContentValues();
      cv.put(MediaStore.Video.Media.DISPLAY_NAME, name);
      cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
      cv.put(MediaStore.Video.Media.RELATIVE_PATH, android.os.Environment.DIRECTORY_MOVIES + "/YousefStudio");
      Uri out = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
      // Both streams close when the copy ends or fails; failures reach the outer catch and toast
      // the message.
      try (InputStream in = new java.io.FileInputStream(a.path);
           java.io.OutputStream os = getContentResolver().openOutputStream(out)) { copy(in, os); }
      toast("تحمّل في Movies/YousefStudio");
    } catch (Exception e) { toast("ما قدرش يتحمّل: " + e.getMessage()); }
  }
  private static void copy(InputStream in, java.io.OutputStream os) throws Exception {
    byte[] buf = new byte[8192]; int n;
    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
  }

  // ===== Projects =====
  private void buildProjects() {
    content.addView(text("مشاريعي", 20, TXT, true));
    Store st = Store.get(this);
    // An empty store shows a hint and returns without cards.
    if (st.assets.isEmpty()) {
      content.addView(text("ما كاين حتى فيديو بعد. صايب أول فيديو من تبويب سكريبت.", 14, MUT, false));
      return;
    }
    for (final Store.Asset a : st.assets) {
      LinearLayout card = new LinearLayout(this);
      card.setOrientation(LinearLayout.VERTICAL);
      card.setBackground(round(CARD, 16));
      card.setPadding(dp(14), dp(12), dp(14), dp(12));
      card.addView(text(a.prompt != null && !a.prompt.isEmpty() ? a.prompt : "فيديو", 15, TXT, true));
      // Math.max keeps describeDuration's input at least 1, so an asset saved with 0 seconds shows
      // as 1.
      card.addView(text(a.aspect + " • " + ScriptPlan.describeDuration(Math.max(1, a.seconds)), 13, MUT, false));
      LinearLayout act = row();
      Button open = button("شوف", CARD2, TXT);
      // Forces the local model so buildGenerate's last step, which needs both lastAsset and
      // "local", shows the preview.
      open.setOnClickListener(v -> { lastAsset = a; model = "local"; tab = "script"; refresh(); });
      Button del = button("حذف", 0xFF7F1D1D, 0xFFFFFFFF);
      // Rebuilding the tab drops the deleted asset's card.
      del.setOnClickListener(v -> { st.deleteAsset(a); showTab("projects"); });
      act.addView(open, new LinearLayout.LayoutParams(0,-2,1));
      act.addView(del, new LinearLayout.LayoutParams(0,-2,1));
      card.addView(act, margins(-1,-2,0,8,0,0));
      content.addView(card, margins(-1,-2,0,10,0,0));
    }
  }

  // ===== Settings =====
  private void buildSettings() {
    content.addView(text("إعدادات", 20, TXT, true));
    content.addView(text("يوسف Studio — النسخة 1.0\n\n"
        + "• Veo 3: البرومبتات كيتوجدو هنا، والتوليد كيتم في Google Flow بحسابك وكريديت يومي محدود. ما كيندمجش مجانًا داخل التطبيق.\n"
        + "• محلي: الفيديو كيتصايب في هاتفك من صور (خدمة مجانية بلا مفتاح، وبديل محلي إلا تعطلات) وحركة كاميرا وصوت دارجة. ماشي حركة حقيقية.\n"
        + "• المدة من ثانية وحدة حتى 15 دقيقة، والفيديوهات الطويلة كتاخد وقت في التركيب.\n"
        + "• التوليد كيكمل في الخلفية بإشعار، حتى إلا خرجتي من التطبيق.", 14, MUT, false));
    Button upd = button("تحقق من التحديث", CARD2, TXT);
    upd.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://video-app.example/"))));
    content.addView(upd, margins(-1,-2,0,14,0,0));
  }

  // ===== progress (from broadcasts) =====
  private void setStatus(String msg, int pct) {
    if (statusView != null) statusView.setText(msg);
    if (progress != null) {
      progress.setVisibility(pct < 0 || pct >= 100 ? View.GONE : View.VISIBLE);
      if (pct >= 0) progress.setProgress(pct);
    }
  }
  private void registerReceiverCompat() {
    // onReceive runs on the main thread, so it can update views directly.
    receiver = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent it) {
      String action = it.getAction();
      if ("com.caldarel.studio.PROGRESS".equals(action))
        setStatus(it.getStringExtra("message"), it.getIntExtra("percent", -1));
      else if ("com.caldarel.studio.DONE".equals(action)) {
        setStatus("وجد الفيديو", 100);
        String ids = it.getStringExtra("assetIds");
        if (ids != null && !ids.isEmpty()) {
          // assetIds is comma-separated and only the first is previewed, e.g. "a1,a2" previews a1;
          // an unknown id gives null and nothing is shown.
          Store.Asset a = Store.get(MainActivity.this).asset(ids.split(",")[0]);
          if (a != null) { lastAsset = a; showPreview(a); }
        }
      } else if ("com.caldarel.studio.ERROR".equals(action))
        setStatus(it.getStringExtra("message"), -1);
    } };
    IntentFilter f = new IntentFilter();
    f.addAction("com.caldarel.studio.PROGRESS"); f.addAction("com.caldarel.studio.DONE"); f.addAction("com.caldarel.studio.ERROR");
    // RECEIVER_NOT_EXPORTED, available from API 33, keeps broadcasts from other apps out; older
    // versions use the plain overload.
    if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(receiver, f);
  }

  private void checkUpdateSilently() {
    // Runs off the main thread because network calls on it throw; every exception is ignored, so
    // an offline start stays silent.
    new Thread(() -> {
      java.net.HttpURLConnection c = null;
      try {
        c = (java.net.HttpURLConnection)
            new java.net.URL(System.getProperty("studio.update", "https://video-app.example/version.json")).openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(8000);
        if (c.getResponseCode() == 200) {
          // Reads to the end of the stream, so a reply that arrives in several chunks forms the JSON text.
          java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
          copy(c.getInputStream(), got);
          String js = got.toString("UTF-8");
          // A missing versionCode defaults to 1, which is not greater than 1, so no toast appears.
          int remote = new org.json.JSONObject(js).optInt("versionCode", 1);
          if (remote > 1) runOnUiThread(() -> toast("كاينة نسخة جديدة في صفحة التحميل"));
        }
      } catch (Exception ignored) {
      } finally {
        if (c != null) c.disconnect();
      }
    }).start();
  }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    // Acts only on the image request when the picker returned OK with a URI.
    if (req == REQ_IMAGE && res == RESULT_OK && data != null && data.getData() != null) {
      try {
        // Copies the picked content into app storage so imagePath stays a readable file path; the
        // name ends in .jpg whatever the source type.
        File dir = new File(getFilesDir(), "uploads"); dir.mkdirs();
        File dst = new File(dir, "img-" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             java.io.OutputStream os = new java.io.FileOutputStream(dst)) { copy(in, os); }
        imagePath = dst.getAbsolutePath();
        // refresh rebuilds the pick button so its label shows an image is chosen.
        toast("تختارت الصورة"); refresh();
      } catch (Exception e) { toast("ما قدرش يقرا الصورة"); }
    }
  }

  // ===== UI helpers =====
  private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
  private LinearLayout row() { LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL); return r; }
  private TextView text(String s, int sp, int color, boolean bold) {
    TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
    // Line spacing multiplier 1.25 adds a quarter line between wrapped lines.
    if (bold) t.setTypeface(Typeface.DEFAULT_BOLD); t.setLineSpacing(0, 1.25f); return t;
  }
  private TextView label(String s) { TextView t = text(s, 15, TXT, true); t.setPadding(0, dp(16), 0, dp(6)); return t; }
  private Button chip(String s, boolean on, View.OnClickListener l) {
    // Selected chips get the accent background, others CARD2; text is always white.
    Button b = button(s, on ? ACC : CARD2, 0xFFFFFFFF); b.setOnClickListener(l);
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2,-2); p.setMargins(dp(4),dp(2),dp(4),dp(2));
    b.setLayoutParams(p); return b;
  }
  private Button button(String s, int bg, int fg) {
    Button b = new Button(this); b.setText(s); b.setTextColor(fg); b.setTextSize(15);
    b.setAllCaps(false); b.setBackground(round(bg, 14)); b.setPadding(dp(14),dp(10),dp(14),dp(10)); return b;
  }
  private GradientDrawable round(int color, int r) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(r)); return d; }
  /**
   * w and h are raw layout values (-1 match parent, -2 wrap content) while the four margins are
   * converted from dp.
   */
  private LinearLayout.LayoutParams margins(int w,int h,int l,int t,int r,int b){ LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(w,h); p.setMargins(dp(l),dp(t),dp(r),dp(b)); return p; }
  private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
}
