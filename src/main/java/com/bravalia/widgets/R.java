package com.bravalia.widgets;

public final class R {
}
