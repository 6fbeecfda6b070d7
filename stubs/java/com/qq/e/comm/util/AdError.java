package com.qq.e.comm.util;

/**
 * Stand-in for the ad SDK's error object (the ad service can't be had here). The stand-in never
 * serves an ad, so every request ends with one of these.
 */
public class AdError {
}
