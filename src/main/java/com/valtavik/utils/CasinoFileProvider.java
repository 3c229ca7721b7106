package com.valtavik.utils;

public class CasinoFileProvider extends b.f.a.b_2 {
}
