// Stand-in for the AppMetrica analytics service: reports nothing.
package com.yandex.metrica;

public class YandexMetrica {

    public static void reportEvent(String eventName) {
    }
}
