-- Stand-in for the ERP's Oracle database that BksqlTool (com.lanmevex.db.bclienTool) reads and writes:
-- the table BEKTEST.XINEPAY with the columns its SQL uses, for H2 in Oracle mode. Safe to run on every
-- connection (H2's INIT=RUNSCRIPT in the URL of the system property lanmevex.erp.url).
-- One row per receivable bill (LINK_BILL) of a merchant (CVID, CVNAME); PAY_STATUS 0 unpaid, 1 paid;
-- PAYED + NOTPAY = THISRECEIVABLE; CT the time the bill was made.
CREATE SCHEMA IF NOT EXISTS BEKTEST;

CREATE TABLE IF NOT EXISTS BEKTEST.XINEPAY (
    LINK_BILL      VARCHAR2(40)   NOT NULL PRIMARY KEY,
    CVID           VARCHAR2(40)   NOT NULL,
    CVNAME         VARCHAR2(100)  NOT NULL,
    LM_NAME        VARCHAR2(100),
    THISRECEIVABLE NUMBER(14, 2)  NOT NULL,
    PAYED          NUMBER(14, 2)  DEFAULT 0,
    NOTPAY         NUMBER(14, 2),
    PAY_STATUS     NUMBER(1)      DEFAULT 0 NOT NULL,
    POST_STATUS    NUMBER(1)      DEFAULT 0 NOT NULL,
    CT             DATE           DEFAULT SYSDATE NOT NULL
);
