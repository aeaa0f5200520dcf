/*
 * Outcomes a queue consumer returns; FAILED makes the receive loop push the message back.
 */
package cn.renberio.common.redis.emu;

/**
 * 消息消费后的状态
 */
public enum ReceiveStatus {
    SUCCESS(1,"成功"),
    FAILED(2,"失败");

    private int code;
    private String descr;

    ReceiveStatus(int code, String descr) {
        this.code = code;
        this.descr = descr;
    }
}
