package io.r3al.midikaraoke;

public final class R {
    public static final class id {
        public static int root = 0x7f0a014e;
        public static int contentRow = 0x7f0a0074;
        public static int backgroundButton = 0x7f0a0053;
        public static int searchPanel = 0x7f0a0159;
        public static int loadingOverlay = 0x7f0a0113;
        public static int countdownOverlay = 0x7f0a0079;
        public static int scoreOverlay = 0x7f0a0151;
        public static int idleOverlay = 0x7f0a00e4;
        public static int licenseOverlay = 0x7f0a0104;
        public static int qrPanel = 0x7f0a0142;
        public static int stage = 0x7f0a017f;
        public static int controlBar = 0x7f0a0076;
        public static int keyboardSizeToggle = 0x7f0a00fc;
        public static int searchInput = 0x7f0a0158;
        public static int searchButton = 0x7f0a0157;
        public static int searchScroll = 0x7f0a015b;
        public static int lyricView = 0x7f0a0114;
        public static int bgvView = 0x7f0a0059;
        public static int pitchGuide = 0x7f0a0137;
        public static int stageScrim = 0x7f0a0180;
        public static int orbView = 0x7f0a012e;
        public static int songInfo = 0x7f0a0171;
        public static int playPauseButton = 0x7f0a0139;
        public static int tempoDownButton = 0x7f0a019b;
        public static int melodyButton = 0x7f0a0119;
        public static int keyboard = 0x7f0a00fb;
        public static int timeLabel = 0x7f0a01a3;
        public static int scoreMessage = 0x7f0a0150;
        public static int scoreValue = 0x7f0a0152;
        public static int countdownSeconds = 0x7f0a007a;
        public static int countdownNext = 0x7f0a0078;
        public static int loadingLabel = 0x7f0a0112;
        public static int progressBar = 0x7f0a013d;
        public static int qrPanelImage = 0x7f0a0143;
        public static int qrPanelUrl = 0x7f0a0144;
        public static int placeCaption = 0x7f0a0138;
        public static int licenseRemoteGroup = 0x7f0a0107;
        public static int licenseShareButton = 0x7f0a0109;
        public static int licenseUrl = 0x7f0a010b;
        public static int licenseSelfGroup = 0x7f0a0108;
        public static int licenseKeyInput = 0x7f0a0103;
        public static int licenseCode = 0x7f0a0102;
        public static int licenseActivateButton = 0x7f0a0101;
        public static int licensePasteButton = 0x7f0a0105;
        public static int licenseStatus = 0x7f0a010a;
        public static int licenseQr = 0x7f0a0106;
        public static int searchResults = 0x7f0a015a;
        public static int settingsLabel = 0x7f0a0168;
        public static int searchStatus = 0x7f0a015c;
        public static int listsButton = 0x7f0a0111;
        public static int qrButton = 0x7f0a0140;
        public static int micIcon = 0x7f0a011b;
        public static int connectUrl = 0x7f0a0070;
        public static int importDetail = 0x7f0a00ec;
        public static int importProgress = 0x7f0a00ef;
        public static int importTitle = 0x7f0a00f0;
        public static int libraryInfo = 0x7f0a0100;
        public static int idleSearchButton = 0x7f0a00e5;
        public static int importDone = 0x7f0a00ed;
        public static int importButton = 0x7f0a00eb;
        public static int importOverlay = 0x7f0a00ee;
        public static int keyUpButton = 0x7f0a00fa;
        public static int keyDownButton = 0x7f0a00f9;
        public static int queueTicker = 0x7f0a0145;
        public static int qrImage = 0x7f0a0141;
        public static int nextButton = 0x7f0a0122;
        public static int tempoUpButton = 0x7f0a019c;

        private id() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0800b1;
        public static int stage_scrim = 0x7f0800c3;
        public static int app_banner = 0x7f080050;
        public static int thumb_placeholder = 0x7f0800c5;
        public static int stage_bg = 0x7f0800c2;
        public static int control_bg = 0x7f080059;
        public static int toggle_bg = 0x7f0800c6;
        public static int key_bg = 0x7f0800b2;
        public static int primary_button_bg = 0x7f0800c0;
        public static int search_item_bg = 0x7f0800c1;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher_monochrome = 0x7f0e0002;
        public static int ic_launcher_round = 0x7f0e0003;
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f10001c;

        private string() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0d001c;

        private layout() {
        }
    }

    public static final class style {
        public static int Theme_MidiKaraoke = 0x7f11012f;

        private style() {
        }
    }

    private R() {
    }
}
