/*
 * Rpc only nests Cmd, an enum that ties each RPC event and request to a fixed int id read through
 * getId. The ids run from 0 to 40 with gaps, and checking all sixteen shows no two constants share
 * one. The order of declaration does not follow the ids: constants are grouped by kind, and within
 * a group they are sorted by name. So ordinal() cannot stand in for the id; only getId gives the
 * wire value. No lookup from an id back to a constant is defined here.
 */
package ca.dalrerix.agnos.sdk;

/**
 * The class has no members of its own and serves only as a namespace for Cmd.
 */
public final class Rpc {
    public enum Cmd {
        /**************************************************************************************************************
         **                                                     EVENTS                                                **
         **************************************************************************************************************/

        RPC_CMDID_EVT_AUDIO_BEEP(20),
        /**
         * Event ids are scattered: the three pinpad events take 1 to 3, the field event 15, and
         * beep, close and log 20, 30 and 40.
         */
        RPC_CMDID_EVT_CONN_CLOSE(30),
        RPC_CMDID_EVT_LOG(40),
        RPC_CMDID_EVT_PCD_SET_FIELD(15),
        RPC_CMDID_EVT_PINPAD_CLEAR(3),
        RPC_CMDID_EVT_PINPAD_LED(1),
        RPC_CMDID_EVT_PINPAD_MSG(2),

        /**************************************************************************************************************
         **                                              RPC PCD COMMAND IDs                                         **
         **************************************************************************************************************/

        RPC_CMDID_REQ_PCD_ACTIVATE(12),
        /**
         * The PCD requests fill 10 to 14 without gaps, though they are listed by name rather than
         * by id.
         */
        RPC_CMDID_REQ_PCD_DETECT(11),
        RPC_CMDID_REQ_PCD_REMOVE(14),
        RPC_CMDID_REQ_PCD_SN(10),
        RPC_CMDID_REQ_PCD_XCHNG(13),

        /**************************************************************************************************************
         **                                                   RPC REQUESTS                                           **
         **************************************************************************************************************/

        RPC_CMDID_REQ_PING(0),

        /**************************************************************************************************************
         **                                             RPC PINPAD COMMAND IDs                                       **
         **************************************************************************************************************/

        RPC_CMDID_REQ_PINPAD_ENTER_PIN(4),
        /**
         * The three pinpad requests take 4 to 6, right after the pinpad events at 1 to 3.
         */
        RPC_CMDID_REQ_PINPAD_GETKEY(6),
        RPC_CMDID_REQ_PINPAD_SIGN(5),
        ;

        /**
         * The id is stored in a final field, so it is fixed per constant.
         */
        private final int id;

        Cmd(final int code) {
            this.id = code;
        }

        /**
         * Callers should send this value, not ordinal(): for example RPC_CMDID_REQ_PING is 0 here
         * but is not the first constant declared.
         */
        public final int getId() {
            return id;
        }
    }
}
