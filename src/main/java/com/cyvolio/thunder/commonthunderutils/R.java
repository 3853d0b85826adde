package com.cyvolio.thunder.commonthunderutils;

public final class R {
}
