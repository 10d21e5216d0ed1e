package kr.co.cytevik.util;

/**
 * 서버가 보낼 수 있는 암호화된 라이선스 키를 푸는 자리.
 * 코드가 숨긴 문자열은 풀지 않으므로 작동하는 복호화는 없고, 받은 값을 그대로 돌려준다.
 */
public class AES256Cipher {
    public static String decrypt(String str) {
        return str;
    }
}
