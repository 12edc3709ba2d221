/*
 * Provides a light or dark palette and factories that build views in code, with no layout files.
 * The constructor fixes the colors once; shape, border and press build rounded and ripple
 * backgrounds that text, label, button and icon apply. Icon draws stroked glyphs on a 24-unit grid
 * scaled to its size, and Orb draws a gradient sphere whose pulse and ring tilt follow a looping
 * animator. Orb and animate skip motion when system animators are disabled.
 */
package tw.ixmelio.butler;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Design {
    final Context context; final boolean dark;
    /**
     * All seven are chosen by dark in the constructor and never change afterwards.
     */
    final int bg,surface,ink,muted,line,accent,tint;
    Design(Context c,boolean dark){this.context=c;this.dark=dark;bg=color(dark?"#121815":"#F8FAF7");surface=color(dark?"#1D2821":"#FFFFFF");ink=color(dark?"#EAF2E9":"#20342A");muted=color(dark?"#A2B3A7":"#718378");line=color(dark?"#33453A":"#E1E9E1");accent=color(dark?"#B6DCA1":"#355C3F");tint=color(dark?"#2C3E30":"#E8F0E4");}
    private static int color(String c){return Color.parseColor(c);} 
    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(48) is 132.
     */
    int dp(float v){return Math.round(v*context.getResources().getDisplayMetrics().density);} 
    GradientDrawable shape(int bg,int r){GradientDrawable d=new GradientDrawable();d.setColor(bg);d.setCornerRadius(dp(r));return d;}
    /**
     * Same rounded fill as shape, plus a 1dp stroke in the line color.
     */
    GradientDrawable border(int bg,int r){GradientDrawable d=shape(bg,r);d.setStroke(dp(1),line);return d;}
    /**
     * The white mask of the same radius keeps the ripple inside the rounded corners; the ripple
     * color is translucent and depends on dark.
     */
    void press(View v,int bg,int r){v.setBackground(new RippleDrawable(ColorStateList.valueOf(dark?0x22FFFFFF:0x16355C3F),shape(bg,r),shape(Color.WHITE,r)));}
    LinearLayout column(){LinearLayout l=new LinearLayout(context);l.setOrientation(LinearLayout.VERTICAL);return l;}
    LinearLayout row(){LinearLayout l=new LinearLayout(context);l.setGravity(Gravity.CENTER_VERTICAL);return l;}
    TextView text(String s,int sp,int color){TextView t=new TextView(context);t.setText(s);t.setTextSize(sp);t.setTextColor(color);
        // Adds 3dp of extra spacing between lines with the multiplier kept at 1.
        t.setFontFeatureSettings("kern");t.setLineSpacing(dp(3),1.0f); return t;}
    TextView label(String s,int sp){TextView t=text(s,sp,ink);t.setTypeface(null,Typeface.BOLD);return t;}
    /**
     * Primary buttons use the accent fill, with white text in light mode and dark ink in dark
     * mode; others use the tint fill with ink text. Haptic feedback fires before the runnable.
     */
    TextView button(String s,boolean primary,Runnable r){TextView b=label(s,15);b.setTextColor(primary?(dark?inkForAccent():Color.WHITE):ink);b.setGravity(Gravity.CENTER);b.setMinHeight(dp(48));b.setPadding(dp(18),dp(10),dp(18),dp(10));press(b,primary?accent:tint,20);b.setOnClickListener(v->{v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);r.run();});return b;}
    int inkForAccent(){return color("#20342A");}
    /**
     * name selects the glyph drawn in onDraw; color is the stroke color.
     */
    static final class Icon extends View { String name; int color; final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); final Path path=new Path();
        Icon(Context c,String name,int color){super(c);this.name=name;this.color=color;setFocusable(true);}
        /**
         * invalidate makes the new glyph appear on the next draw.
         */
        void set(String n){name=n;invalidate();}
        /**
         * s maps the 24-unit grid onto half the smaller side: a 96px square gives s=2, a 48px
         * glyph shifted by 12*s so it is centered.
         */
        @Override protected void onDraw(Canvas c){super.onDraw(c);c.save();float s=Math.min(getWidth(),getHeight())/48f;
            c.translate(getWidth()/2f-12*s,getHeight()/2f-12*s);c.scale(s,s);p.setColor(color);p.setStyle(Paint.Style.STROKE);
            // Style and stroke settings are restored on every draw, since some glyphs switch the
            // paint to FILL; path is reset so no earlier glyph's segments remain.
            p.setStrokeWidth(1.8f);p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeJoin(Paint.Join.ROUND);path.reset();
            // Any unrecognized name falls through to the default circle with a line and a dot.
            switch(name){case "menu":c.drawLine(3,6,21,6,p);c.drawLine(3,12,17,12,p);c.drawLine(3,18,21,18,p);break;case "plus":c.drawLine(12,4,12,20,p);c.drawLine(4,12,20,12,p);break;case "search":c.drawCircle(10,10,7,p);c.drawLine(15,15,21,21,p);break;case "more":p.setStyle(Paint.Style.FILL);for(int i=5;i<=19;i+=7)c.drawCircle(i,12,1.5f,p);break;case "send":c.drawLine(12,20,12,4,p);path.moveTo(5,11);path.lineTo(12,4);path.lineTo(19,11);c.drawPath(path,p);break;case "stop":p.setStyle(Paint.Style.FILL);c.drawRoundRect(5,5,19,19,3,3,p);break;case "mic":c.drawRoundRect(9,2,15,14,3,3,p);path.moveTo(5,10);path.cubicTo(5,22,19,22,19,10);c.drawPath(path,p);c.drawLine(12,19,12,23,p);break;case "copy":c.drawRoundRect(8,8,21,21,2,2,p);path.moveTo(4,16);path.lineTo(3,16);path.lineTo(3,3);path.lineTo(16,3);path.lineTo(16,4);c.drawPath(path,p);break;case "file":path.moveTo(5,2);path.lineTo(14,2);path.lineTo(20,8);path.lineTo(20,22);path.lineTo(5,22);path.close();c.drawPath(path,p);c.drawLine(8,13,16,13,p);c.drawLine(8,17,16,17,p);break;case "image":c.drawRoundRect(2,3,22,21,3,3,p);c.drawCircle(8,8,2,p);path.moveTo(3,19);path.lineTo(9,13);path.lineTo(13,17);path.lineTo(17,12);path.lineTo(22,18);c.drawPath(path,p);break;case "close":c.drawLine(5,5,19,19,p);c.drawLine(5,19,19,5,p);break;case "back":path.moveTo(14,4);path.lineTo(6,12);path.lineTo(14,20);c.drawPath(path,p);break;default:c.drawCircle(12,12,8,p);c.drawLine(12,8,12,13,p);c.drawPoint(12,17,p);}c.restore();}}
    /**
     * A 48dp square touch target with a transparent fill; radius 24 makes the ripple circular.
     */
    View icon(String name,String desc,Runnable r){Icon i=new Icon(context,name,ink);i.setContentDescription(desc);i.setLayoutParams(new LinearLayout.LayoutParams(dp(48),dp(48)));press(i,Color.TRANSPARENT,24);i.setOnClickListener(v->{v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);r.run();});return i;}
    static final class Orb extends View { final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); ValueAnimator animator; float phase; int color;
        Orb(Context c,int color){super(c);this.color=color;setContentDescription("Zank 管家");} 
        /**
         * phase runs 0 to 1 and back over 4200ms each way, without end; with animators disabled no
         * animator exists and phase stays 0, a still image.
         */
        @Override protected void onAttachedToWindow(){super.onAttachedToWindow();if(!ValueAnimator.areAnimatorsEnabled())return;animator=ValueAnimator.ofFloat(0,1);animator.setDuration(4200);animator.setRepeatMode(ValueAnimator.REVERSE);animator.setRepeatCount(ValueAnimator.INFINITE);animator.addUpdateListener(v->{phase=(Float)v.getAnimatedValue();invalidate();});animator.start();} 
        /**
         * Cancelling stops the updates once the view leaves the window; reattaching builds a fresh
         * animator.
         */
        @Override protected void onDetachedFromWindow(){if(animator!=null)animator.cancel();super.onDetachedFromWindow();}
        /**
         * The sphere radius swings between 0.94r and 0.965r and the rings rotate from -28 to -16
         * degrees as phase goes 0 to 1; the gradient is rebuilt each frame.
         */
        @Override protected void onDraw(Canvas c){float cx=getWidth()/2f,cy=getHeight()/2f,r=Math.min(cx,cy)*0.76f;p.setStyle(Paint.Style.FILL);p.setShader(new RadialGradient(cx-r*0.30f,cy-r*0.35f,r*1.7f,new int[]{0xFFDCECCA,color,0xFF203E30},null,Shader.TileMode.CLAMP));c.drawCircle(cx,cy,r*(0.94f+phase*0.025f),p);p.setShader(null);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(r*0.035f);p.setColor(0x99FFFFFF);c.save();c.rotate(-28+phase*12,cx,cy);c.drawOval(cx-r*0.37f,cy-r*0.82f,cx+r*0.37f,cy+r*0.82f,p);c.drawOval(cx-r*0.79f,cy-r*0.37f,cx+r*0.79f,cy+r*0.37f,p);c.restore();}}
    /**
     * The view starts invisible and 8dp lower, then eases to rest over 220ms; with animators
     * disabled it is left untouched and stays visible.
     */
    void animate(View v){if(!ValueAnimator.areAnimatorsEnabled())return;v.setAlpha(0);v.setTranslationY(dp(8));v.animate().alpha(1).translationY(0).setDuration(220).start();}
}
