package com.zalletor.game;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_oyun          = 0x7f010000;
        public static int launcher_bg           = 0x7f010001;
        public static int launcher_bottom_scrim = 0x7f010002;
        public static int launcher_progress     = 0x7f010003;
        public static int launcher_retry_btn_bg = 0x7f010004;
    }

    public static final class id {
        private id() {}

        public static int launcher_bg               = 0x7f020000;
        public static int launcher_detail           = 0x7f020001;
        public static int launcher_error_container  = 0x7f020002;
        public static int launcher_error_text       = 0x7f020003;
        public static int launcher_percent          = 0x7f020004;
        public static int launcher_progress         = 0x7f020005;
        public static int launcher_retry_btn        = 0x7f020006;
        public static int launcher_status           = 0x7f020007;
    }

    public static final class layout {
        private layout() {}

        public static int activity_launcher = 0x7f030000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int zalletor_launcher_foreground = 0x7f040000;
        public static int ic_launcher                    = 0x7f040001;
        public static int ic_launcher_round              = 0x7f040002;
    }

    public static final class string {
        private string() {}

        public static int apk_cik                              = 0x7f050000;
        public static int apk_denetim_baslik                   = 0x7f050001;
        public static int apk_denetim_hatasi                   = 0x7f050002;
        public static int apk_devam_et                         = 0x7f050003;
        public static int apk_dogrulaniyor                     = 0x7f050004;
        public static int apk_ertelendi                        = 0x7f050005;
        public static int apk_guncelle                         = 0x7f050006;
        public static int apk_guncelleme_baslik                = 0x7f050007;
        public static int apk_guncelleme_soru                  = 0x7f050008;
        public static int apk_guncelleme_zorunlu               = 0x7f050009;
        public static int apk_hata_baslik                      = 0x7f05000a;
        public static int apk_indiriliyor                      = 0x7f05000b;
        public static int apk_indiriliyor_ayrinti              = 0x7f05000c;
        public static int apk_indiriliyor_baslik               = 0x7f05000d;
        public static int apk_iptal                            = 0x7f05000e;
        public static int apk_iptal_ediliyor                   = 0x7f05000f;
        public static int apk_izin_ayarlar                     = 0x7f050010;
        public static int apk_izin_baslik                      = 0x7f050011;
        public static int apk_izin_reddedildi                  = 0x7f050012;
        public static int apk_izin_yonlendirme                 = 0x7f050013;
        public static int apk_kiriciyla_yeniden                = 0x7f050014;
        public static int apk_kurulmadi                        = 0x7f050015;
        public static int apk_kurulmadi_zorunlu                = 0x7f050016;
        public static int apk_neden_ag                         = 0x7f050017;
        public static int apk_neden_boyut                      = 0x7f050018;
        public static int apk_neden_depolama                   = 0x7f050019;
        public static int apk_neden_gecersiz                   = 0x7f05001a;
        public static int apk_neden_http                       = 0x7f05001b;
        public static int apk_neden_imza                       = 0x7f05001c;
        public static int apk_neden_kurulum                    = 0x7f05001d;
        public static int apk_neden_sha                        = 0x7f05001e;
        public static int apk_neden_zaman_asimi                = 0x7f05001f;
        public static int apk_sonra                            = 0x7f050020;
        public static int apk_tarayici_acilamadi               = 0x7f050021;
        public static int apk_tarayicida_indir                 = 0x7f050022;
        public static int apk_tekrar_dene                      = 0x7f050023;
        public static int background_network_service_channel             = 0x7f050024;
        public static int background_network_service_channel_description = 0x7f050025;
        public static int background_network_service_close               = 0x7f050026;
        public static int background_network_service_text                = 0x7f050027;
        public static int background_network_service_title               = 0x7f050028;
        public static int launcher_baslatiliyor                = 0x7f050029;
        public static int launcher_denetleniyor                = 0x7f05002a;
        public static int launcher_dogrulaniyor                = 0x7f05002b;
        public static int launcher_dogrulaniyor_dosya          = 0x7f05002c;
        public static int launcher_hata_denetlenemedi          = 0x7f05002d;
        public static int launcher_hata_depolama               = 0x7f05002e;
        public static int launcher_hata_dogrulama              = 0x7f05002f;
        public static int launcher_hata_durum_kaydi            = 0x7f050030;
        public static int launcher_hata_gecersiz_liste         = 0x7f050031;
        public static int launcher_hata_gecersiz_veri          = 0x7f050032;
        public static int launcher_hata_gecersiz_yol           = 0x7f050033;
        public static int launcher_hata_indirme                = 0x7f050034;
        public static int launcher_hata_internet_yok           = 0x7f050035;
        public static int launcher_hata_klasor                 = 0x7f050036;
        public static int launcher_hata_kurulum                = 0x7f050037;
        public static int launcher_hata_liste_indirilemedi     = 0x7f050038;
        public static int launcher_hata_magaza                 = 0x7f050039;
        public static int launcher_hata_uygulama_guncelle      = 0x7f05003a;
        public static int launcher_hata_wifi_gerekli           = 0x7f05003b;
        public static int launcher_indiriliyor                 = 0x7f05003c;
        public static int launcher_tekrar_dene                 = 0x7f05003d;
        public static int launcher_yukleniyor                  = 0x7f05003e;
        public static int mesaj_bildirim_kanal                 = 0x7f05003f;
        public static int mesaj_bildirim_kanal_aciklama        = 0x7f050040;
        public static int sesli_arama_kanal                    = 0x7f050041;
        public static int sesli_arama_kanal_aciklama           = 0x7f050042;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f060000;
    }
}
