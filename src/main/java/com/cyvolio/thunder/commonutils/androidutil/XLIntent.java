/*
 * Intent subclass that makes sure its extras Bundle exists, with a chosen initial capacity, before
 * any extra is stored. It reads and writes Intent's private mExtras field through reflection.
 * Every put override calls ensureExtras or ensureExtrasWithCapacity before delegating to Intent,
 * so the superclass writes into the Bundle created here.
 */
package com.cyvolio.thunder.commonutils.androidutil;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class XLIntent extends Intent {
    /**
     * 设置bundle extra 字段
     */
    public static void setExtrasField(Intent intent, Bundle bundle) {
        // Stores the given Bundle object itself as the extras, so later changes to it are seen
        // through the intent, and passing null clears them. If the field is missing or
        // inaccessible, the exception is ignored and the intent is left unchanged.
        try {
            Field field = Intent.class.getDeclaredField("mExtras");
            field.setAccessible(true);
            field.set(intent, bundle);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * 获得bundle extra 字段
     */
    public static Bundle getExtrasField(Intent intent) {
        // Returns the live Bundle reference, not a copy, or null when the intent has no extras or
        // the field cannot be read.
        Bundle rtn = null;
        try {
            Field field = Intent.class.getDeclaredField("mExtras");
            field.setAccessible(true);
            rtn = (Bundle) field.get(intent);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
        return rtn;
    }

    public final Bundle ensureExtras() {
        // Default initial capacity of 9 entries for extras created by the single-value put
        // methods.
        return ensureExtrasWithCapacity(9);
    }

    public final Bundle ensureExtrasWithCapacity(int capacity) {
        // A Bundle is created only when none exists, so existing extras are kept and the requested
        // capacity is then ignored. For example, after putExtra("a", 1) a later putExtras with a
        // 20-entry Bundle reuses the Bundle created with capacity 9.
        Bundle bundle = getExtrasField(this);
        if (bundle == null) {
            bundle = new Bundle(capacity);
            setExtrasField(this, bundle);
        }
        return bundle;
    }

    @Override
    public Intent putExtra(String name, byte value) {
        ensureExtras();
        return super.putExtra(name, value);
    }

    @Override
    public Intent putExtra(String name, char value) {
        ensureExtras();
        return super.putExtra(name, value);
    }

    @Override
    public Intent putExtra(String name, short value) {
        ensureExtras();
        return super.putExtra(name, value);
    }

    @Override
    public Intent putCharSequenceArrayListExtra(String name,
                                                ArrayList<CharSequence> value) {
        ensureExtras();
        return super.putExtra(name, value);
    }

    @Override
    public Intent putExtra(String name, int value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putIntegerArrayListExtra(String name, ArrayList<Integer> value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putExtra(String name, long value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putExtra(String name, float value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putExtra(String name, double value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putExtra(String name, String value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putStringArrayListExtra(String name, ArrayList<String> value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putExtra(String name, CharSequence value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putExtra(String name, Parcelable value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putExtra(String name, Parcelable[] value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putParcelableArrayListExtra(String name, ArrayList<? extends Parcelable> value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putExtra(String name, Serializable value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putExtra(String name, boolean value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putExtra(String name, boolean[] value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putExtra(String name, byte[] value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putExtra(String name, short[] value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putExtra(String name, char[] value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putExtra(String name, int[] value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putExtra(String name, long[] value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putExtra(String name, float[] value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putExtra(String name, double[] value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putExtra(String name, String[] value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putExtra(String name, CharSequence[] value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putExtra(String name, Bundle value) {
        ensureExtras();
        return super.putExtra(name, value);

    }

    @Override
    public Intent putExtras(Intent src) {
        // This intent's extras are ensured with the default capacity, however many extras src
        // carries.
        ensureExtras();
        return super.putExtras(src);

    }

    @Override
    public Intent putExtras(Bundle extras) {
        // Presizes a new Bundle to the incoming entry count: a 20-entry Bundle yields capacity 20
        // instead of 9, and an empty one gives capacity 0.
        ensureExtrasWithCapacity(extras.size());
        return super.putExtras(extras);
    }


}
