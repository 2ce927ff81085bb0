package com.renririo.lib.mtm;

public final class R {
}
