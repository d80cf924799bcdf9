package com.google.android.gms.c;

import android.os.Handler;
import android.os.Looper;

abstract class r {
    private static volatile Handler b;
    private final al a;
    private boolean e;
    private volatile long d;
    private final Runnable c_3 = new Runnable() {
        @Override
        public void run() {
            // When fired on the main thread, hand the work off instead of running it here
            if(Looper.myLooper() == Looper.getMainLooper()) {
                r.this.a.h().a(this);
            } else {
                boolean isPending = r.this.b();
                r.this.d = 0L;
                if(isPending && r.this.e) {
                    r.this.a();
                }
            }

        }
    };

    public abstract void a();

    r(al owner) {
        com.google.android.gms.common.internal.c.a(owner);
        this.a = owner;
        this.e = true;
    }

    public void c() {
        this.d = 0L;
        this.d().removeCallbacks(this.c_3);
    }

    // Lazily creates the shared main-looper handler
    private Handler d() {
        Handler handler;
        if(r.b != null) {
            handler = r.b;
        } else {
            synchronized(r.class) {
                if(r.b == null) {
                    r.b = new Handler(this.a.s().getMainLooper());
                }
                handler = r.b;
            }
        }
        return handler;
    }

    public boolean b() {
        return this.d != 0L;
    }

    public void a(long delayMillis) {
        this.c();
        if(delayMillis >= 0L) {
            this.d = this.a.t().a();
            if(!this.d().postDelayed(this.c_3, delayMillis)) {
                this.a.f().x().a("Failed to schedule delayed post. time", Long.valueOf(delayMillis));
            }
        }

    }

}
