/*
 * Keeps the listening playlist on top of AlbumDataStore's album and audio list: the current audio,
 * the loop mode and a shuffled play order. switchAlbum and switchList replace the list and current
 * position, and tell the caller whether the audio being played changed. getIndexAt then picks the
 * next or previous index according to loopMode, going through shuffleOrder in shuffle mode.
 * persistExtras reads or writes the type, position and modes, and rebuilds shuffleOrder after a
 * read because that order is not stored. ensureDefaultAlbum fills an empty list with one built-in
 * audio.
 */
package com.telnevia.talk.listen;

import com.telnevia.talk.bean.listen.AlbumInfo;
import app.util.PropertyCache;

import java.util.ArrayList;
import java.util.Random;

public class AlbumPlaylist extends AlbumDataStore {

    /**
     * playlist源
     */
    public final static int TYPE_UNKNOWN = 0;
    /**
     * 来自专辑
     */
    public final static int TYPE_ALBUM = 1;
    /**
     * 来自分类或其它
     */
    public final static int TYPE_SPECIAL = 2;
    /**
     * Set only by ensureDefaultAlbum, marking a list that holds just the built-in audio.
     */
    public final static int TYPE_DEFAULT = 3;

    /**
     * 一次顺序
     */
    public final static int LOOP_ORDER = 0;
    /**
     * 重复单曲
     */
    public final static int LOOP_SINGLE = 1;
    /**
     * 随机循环
     */
    public final static int LOOP_SHUFFLE = 2;


    /**
     * playlist源
     */
    public int albumType = TYPE_UNKNOWN;
    /**
     * 当前音频索引 currentPosition
     */
    public int currentPosition = 0;
    /**
     * LOOP_ORDER LOOP_SINGLE LOOP_SHUFFLE 播放模式
     */
    public int loopMode = LOOP_ORDER;
    /**
     * 歌词播放模式
     */
    public int lrcMode = 2;
    /**
     * 最后一次播放的音频的id
     */
    public long lastPlayedId = -1;
    public int maxShuffleSize = 7;
    /**
     * 随机播放顺序, 由generateShuffleOrder生成
     */
    public ArrayList<Integer> shuffleOrder = new ArrayList<Integer>(8);


    /**
     * 切换专辑
     */
    public boolean switchAlbum(AlbumInfo info, int position) {
        // Read before the list is replaced, so this is the audio that was current in the old list;
        // when it is null the switch always counts as a change.
        AlbumInfo.Audio lastAudio = getAudio(currentPosition);
        AlbumInfo.Audio newAudio = info.audio.get(position);

        album = info.album;
        audios.clear();
        audios.addAll(info.audio);

        currentPosition = position;
        albumType = TYPE_UNKNOWN;

        if (lastAudio == null)
            return true;

        return !newAudio.id.equals(lastAudio.id);
    }

    public boolean switchList(int album_type, ArrayList<AlbumInfo.Audio> audios, int position) {
        boolean change = false;

        // A position past the end leaves the list, position and type unchanged and returns false.
        if (position < audios.size()) {
            AlbumInfo.Audio lastAudio = getAudio(currentPosition);
            AlbumInfo.Audio newAudio = audios.get(position);

            albumType = album_type;
            this.audios.clear();
            this.audios.addAll(audios);

            currentPosition = position;
            album = null;

            if (lastAudio == null)
                return true;
            change = !newAudio.id.equals(lastAudio.id);
        }
        return change;
    }

    // 读取或写入播放列表相关状态
    @Override
    protected void persistExtras(PropertyCache header, boolean read) {
        if (read) {
            albumType = header.getInt("album_type", 0);
            currentPosition = header.getInt("cur_pos", 0);
            loopMode = header.getInt("loop_mode", 0);
            lrcMode = header.getInt("lrc_mode", 0);
            // shuffleOrder is not written out, so it is rebuilt from the restored loopMode and
            // list, and the shuffled sequence differs after each read.
            refreshShuffleOrder();
        } else {
            header.put("album_type", albumType);
            header.put("cur_pos", currentPosition);
            header.put("loop_mode", loopMode);
            header.put("lrc_mode", lrcMode);
        }
    }

    /**
     * 更新随机列表
     */
    public void refreshShuffleOrder() {
        shuffleOrder.clear();
        if (audios.size() == 0)
            return;
        switch (loopMode) {
            // Only shuffle mode fills the order; in the other modes it stays empty, and getIndexAt
            // does not use it for them.
            case LOOP_SHUFFLE:
                generateShuffleOrder(shuffleOrder, audios.size());
                break;
            default:
                break;
        }
    }

    /**
     * 随机创建随机列表
     */
    public static ArrayList<Integer> generateShuffleOrder(ArrayList<Integer> shuffleOrder, int size) {
        shuffleOrder.clear();
        if (size < 1) {
            return shuffleOrder;
        }
        // One or two items get the identity order [0] or [0, 1] without drawing random numbers.
        if (size < 3) {
            shuffleOrder.add(0);
            if (size > 1) {
                shuffleOrder.add(1);
            }
            return shuffleOrder;
        }
        Random random = new Random(System.currentTimeMillis());
        for (int i = 0; i < size; i++) {
            // nextInt can be negative, so the remainder lies in -(size-1)..size-1, and a negative
            // one is moved up by size.
            int r = random.nextInt() % size;
            if (r < 0)
                r += size;
            // On a collision r moves to the next unused index, wrapping past the end; each pass
            // adds one new value, so after size passes the list is a permutation of 0..size-1.
            // Example with size 4: draws 2, 2, 3 add 2, then 3, then 0.
            while (shuffleOrder.contains(r))
                if (++r >= size)
                    r -= size;
            shuffleOrder.add(r);
        }
        return shuffleOrder;
    }

    /**
     * 获取当前音频的下一首或上一首
     */
    public int getIndexAt(int step) {
        int index = -1;
        int size = audios.size();
        if (size == 0)
            return index;

        switch (loopMode) {
            case LOOP_ORDER:
                // The wrap is applied once, so the result is in range only for a step between
                // -size and size. With size 5 and current 4, step 1 gives 0, and step -1 from 0
                // gives 4.
                index = currentPosition + step;
                if (index >= size) {
                    index -= size;
                }
                if (index < 0) {
                    index += size;
                }
                break;
            case LOOP_SINGLE:
                // Single repeat ignores the step and returns the current index.
                index = currentPosition;
                break;
            case LOOP_SHUFFLE: {
                // If currentPosition is not in the order, indexOf gives -1, so step 1 lands on the
                // first shuffled place. Example: for order [2, 0, 3, 1] and current 0, the place
                // is 1; step 1 gives place 2 and returns audio 3.
                int currentIndex = shuffleOrder.indexOf(currentPosition);
                index = currentIndex + step;
                if (index >= size) {
                    index -= size;
                }
                if (index < 0) {
                    index += size;
                }
                // The step moves through the shuffled order; the audio is the one at that place.
                index = shuffleOrder.isEmpty() ? index : shuffleOrder.get(index);
            }
            break;
            default:
                // An unknown loopMode returns -1, the same as an empty list.
                break;
        }
        return index;
    }

    /**
     * 创建defalt音频播放内容插入到播放列表
     */
    public void ensureDefaultAlbum() {
        // Only an absent or empty list is filled; an existing list is left as it is. The built-in
        // audio is marked TYPE_DEFAULT, album is cleared, and save stores the result at once.
        if (audios == null || audios.size() <= 0) {
            if (audios == null) audios = new ArrayList<AlbumInfo.Audio>();
            AlbumInfo.Audio audio = new AlbumInfo.Audio();
            audio.addTime = "1445571503";
            audio.coverImage = "http://static.example/storage/listen/audioCoverImages/e4cc9643267a3e065463280e37492620.jpg";
            audio.lrcUrl = "http://static.example/storage/listen/audioLrc/8/148.txt";
            audio.mp3Url = "http://static.example/storage/listen/audioMp3/0621a7bcfb84c2b8214f0bebb38df2e1.mp3";
            audio.nameCn = "今天是新的一天";
            audio.nameEn = "";
            audio.playSeconds = 83;
            audio.totalPlayTimes = 23;
            audio.yesterdayPlayTimes = "2";
            audio.albumId = "2";
            audio.id = "148";
            audios.add(audio);
            albumType = TYPE_DEFAULT;
            album = null;
            save();
        }
    }


}
