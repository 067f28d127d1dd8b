package telretra.content.world;

import java.util.Map;
import java.util.Optional;

import telretra.compat.RuntimeCompat;
import telretra.i18n.MessageKey;

/**
 * 플레이어 세션 추상화. 렌더될 텍스트는 i18n 키와 변수로 전달한다.
 */
public interface PlayerSession {

    String playerId();

    void send(MessageKey key, Map<String, Object> vars);

    default void send(MessageKey key) {
        send(key, RuntimeCompat.mapOfVarargs());
    }

    /**
     * 플레이어 입력을 받는 세션인 경우 다음 라인을 읽는다. 기본값은 Optional.empty().
     */
    default Optional<String> readLine() {
        return Optional.empty();
    }

    /**
     * 이 세션이 사용자 입력을 점유하는 세션인지 여부. 기본값은 false.
     */
    default boolean holdsInput() {
        return false;
    }
}
