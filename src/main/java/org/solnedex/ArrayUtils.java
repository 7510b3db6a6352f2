/*
 * Static helpers used by the recognizer: copying lists into arrays, scanning int arrays from a
 * start index for an equal or a different value, adding a value to every element below an index,
 * and opening a 16-bit mono microphone recorder.
 */
package org.solnedex;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.ArrayList;

public class ArrayUtils {

	public static String[] toStringArray(ArrayList<String> list) {
		String[] arr = new String[list.size()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = list.get(i);
		}
		return arr;
	}
	public static int[] toIntArray(ArrayList<Integer> list) {
		int[] arr = new int[list.size()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = list.get(i);
		}
		return arr;
	}
	/**
	 * Returns the first position at or after index that holds nNum, or -1 when there is none or
	 * index is already past the end.
	 */
	public static int indexOf(int[] nums,int index,int nNum){
		for(int i = index;i < nums.length;i++){
			if(nums[i] == nNum){
				return i;
			}
		}
		return -1;
	}
	/**
	 * 返回从 index 开始第一个不等于 nNum 的下标，没有则返回 -1
	 */
	public static int indexOfOther(int[] nums,int index,int nNum){
		for(int i = index;i < nums.length;i++){
			if(nums[i] != nNum){
				return i;
			}
		}
		return -1;
	}
	/**
	 * 将 to 累加到下标小于 from 的所有元素上
	 */
	public static void addToPrefix(int[] targets,int from,int to){
		
		// The pre-decrement starts at from - 1, so from = 3 changes targets[2], [1] and [0], and
		// from <= 0 changes nothing.
		for(--from;from >=0;--from){
			targets[from]=targets[from] + to;
		}
	}
	/**
	 * sr 为 0 时只检测能否录音，检测后录音器即被释放
	 */
	public static AudioRecord createRecorder(int sr){
		// def marks probe mode; sr = 0 is replaced by 16000 before the buffer size is derived.
		AudioRecord recorder = null;
		boolean def = false;
		
		if (sr == 0) {
			sr = 16000;
			def = true;
		}
		try {
			// half a second of 16-bit mono samples
			int bs = sr * 2 * 500 / 1000;
			
			// The buffer size in bytes equals sr, so 16000 Hz gives 16000 bytes.
			recorder = new AudioRecord(
					MediaRecorder.AudioSource.MIC, sr,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bs);
			recorder.startRecording();

			// 判断是否能录音成功
			if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				recorder.release();
				recorder = null;
			}

		} catch (Exception e) {
			if (recorder != null) {
				recorder.release();
			}
			recorder = null;
		}
		// In probe mode a non-null return only signals that recording started; the returned object
		// has already been released.
		if (def) {
			if (recorder != null) {
				recorder.release();
			}
		}
		return recorder;
	}

}
