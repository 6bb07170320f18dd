package com.lornedor.aibaby;

public class PhoneInfo {
    public String model;//机型
    public int version;//SDK版本
    public int sWidth;//屏幕宽
    public int sHeight;//屏幕高
    public float density;//密度
    public float densityDpi;//屏幕密度
    
    public int statusBarHeight;
}
