-- Local operations database (SQLite). Run by InfraBuilder at every start; every statement is
-- idempotent. Text is compared by name case-insensitively, as on MySQL's _ci collations.
-- Columns that InfraBuilder, CompanyNameSchema and CompanyGuidSchema add, and the tables that
-- SyncExtras, ScannerRegistry, EwayBillStore and ReportStore create, are not listed here.

CREATE TABLE IF NOT EXISTS system_config (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  ctype TEXT COLLATE NOCASE DEFAULT '',
  cdata BLOB,
  create_date TEXT DEFAULT (datetime('now','localtime'))
);

CREATE TABLE IF NOT EXISTS company_details (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  name TEXT COLLATE NOCASE DEFAULT '',
  src TEXT COLLATE NOCASE DEFAULT '',
  cdata BLOB,
  sync_status TEXT COLLATE NOCASE DEFAULT 'scheduled',
  oref TEXT COLLATE NOCASE DEFAULT '',
  tenant_ref INTEGER DEFAULT -1,
  tenant_type TEXT COLLATE NOCASE DEFAULT '',
  create_date TEXT DEFAULT (datetime('now','localtime'))
);

CREATE TABLE IF NOT EXISTS license_def (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  license_key TEXT COLLATE NOCASE DEFAULT '',
  product_code TEXT COLLATE NOCASE DEFAULT '',
  product_name TEXT COLLATE NOCASE DEFAULT '',
  app_type TEXT COLLATE NOCASE DEFAULT '',
  app_name TEXT COLLATE NOCASE DEFAULT '',
  src_org_ref INTEGER DEFAULT -1,
  target_org_ref INTEGER DEFAULT -1,
  business_name TEXT COLLATE NOCASE DEFAULT '',
  login_id TEXT COLLATE NOCASE DEFAULT '',
  category TEXT COLLATE NOCASE DEFAULT '',
  status TEXT COLLATE NOCASE DEFAULT '',
  issued_at INTEGER DEFAULT -1,
  create_date TEXT DEFAULT (datetime('now','localtime'))
);

CREATE TABLE IF NOT EXISTS keep_alive_log (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  process TEXT COLLATE NOCASE DEFAULT '',
  status INTEGER DEFAULT 0,
  create_date TEXT DEFAULT (datetime('now','localtime'))
);

CREATE TABLE IF NOT EXISTS user_master (
  id INTEGER PRIMARY KEY AUTOINCREMENT
);

CREATE TABLE IF NOT EXISTS user_preferences (
  id INTEGER PRIMARY KEY AUTOINCREMENT
);

CREATE TABLE IF NOT EXISTS currency_def (
  code TEXT COLLATE NOCASE PRIMARY KEY,
  name TEXT COLLATE NOCASE DEFAULT '',
  symbol TEXT COLLATE NOCASE DEFAULT '',
  country TEXT COLLATE NOCASE DEFAULT '',
  flag TEXT COLLATE NOCASE DEFAULT '',
  update_date TEXT DEFAULT (datetime('now','localtime'))
);

CREATE TABLE IF NOT EXISTS data_load_jobs (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  name TEXT COLLATE NOCASE DEFAULT '',
  status TEXT COLLATE NOCASE DEFAULT '',
  tenant_name TEXT COLLATE NOCASE DEFAULT '',
  tenant_ref INTEGER DEFAULT -1,
  input_data TEXT COLLATE NOCASE DEFAULT '',
  result_data TEXT DEFAULT '{}',
  start_date TEXT,
  end_date TEXT,
  create_date TEXT DEFAULT (datetime('now','localtime')),
  update_date TEXT DEFAULT (datetime('now','localtime'))
);

CREATE TABLE IF NOT EXISTS voucher_load_queue (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  date_txt TEXT COLLATE NOCASE DEFAULT '',
  date_stamp TEXT,
  tenant_name TEXT COLLATE NOCASE DEFAULT '',
  tenant_ref INTEGER DEFAULT -1,
  status TEXT COLLATE NOCASE DEFAULT '',
  vcnt INTEGER DEFAULT 0,
  create_date TEXT DEFAULT (datetime('now','localtime'))
);

CREATE TABLE IF NOT EXISTS erp_updates (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  tenant_name TEXT COLLATE NOCASE DEFAULT '',
  tenant_ref INTEGER DEFAULT -1,
  name TEXT COLLATE NOCASE DEFAULT '',
  category TEXT COLLATE NOCASE DEFAULT '',
  content BLOB,
  msg BLOB,
  refid TEXT COLLATE NOCASE DEFAULT '',
  src TEXT COLLATE NOCASE DEFAULT '',
  status TEXT COLLATE NOCASE DEFAULT 'scheduled',
  status_code INTEGER DEFAULT 0,
  create_date TEXT DEFAULT (datetime('now','localtime'))
);

CREATE TABLE IF NOT EXISTS ledger_group_def (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  name TEXT COLLATE NOCASE DEFAULT '',
  code TEXT COLLATE NOCASE DEFAULT '',
  parent_name TEXT COLLATE NOCASE DEFAULT '',
  parent_code TEXT COLLATE NOCASE DEFAULT '',
  tenant_name TEXT COLLATE NOCASE DEFAULT '',
  tenant_ref INTEGER DEFAULT -1,
  src TEXT COLLATE NOCASE DEFAULT 'tally',
  sync_status TEXT COLLATE NOCASE DEFAULT 'scheduled',
  msg TEXT COLLATE NOCASE DEFAULT '',
  obal REAL DEFAULT 0,
  crcbal REAL DEFAULT 0,
  drcbal REAL DEFAULT 0,
  netcbal REAL DEFAULT 0,
  category TEXT COLLATE NOCASE DEFAULT '',
  oref INTEGER DEFAULT -1,
  remote_id TEXT COLLATE NOCASE DEFAULT '',
  create_date TEXT DEFAULT (datetime('now','localtime')),
  update_date TEXT DEFAULT (datetime('now','localtime'))
);

CREATE TABLE IF NOT EXISTS ledger_def (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  name TEXT COLLATE NOCASE DEFAULT '',
  code TEXT COLLATE NOCASE DEFAULT '',
  parent_name TEXT COLLATE NOCASE DEFAULT '',
  parent_code TEXT COLLATE NOCASE DEFAULT '',
  tenant_name TEXT COLLATE NOCASE DEFAULT '',
  tenant_ref INTEGER DEFAULT -1,
  src TEXT COLLATE NOCASE DEFAULT 'tally',
  sync_status TEXT COLLATE NOCASE DEFAULT 'scheduled',
  msg TEXT COLLATE NOCASE DEFAULT '',
  climit REAL DEFAULT 0,
  obal REAL DEFAULT 0,
  crcbal REAL DEFAULT 0,
  drcbal REAL DEFAULT 0,
  netcbal REAL DEFAULT 0,
  rel_ref INTEGER DEFAULT -1,
  rel_src TEXT COLLATE NOCASE DEFAULT '',
  category TEXT COLLATE NOCASE DEFAULT '',
  oref INTEGER DEFAULT -1,
  remote_id TEXT COLLATE NOCASE DEFAULT '',
  create_date TEXT DEFAULT (datetime('now','localtime')),
  update_date TEXT DEFAULT (datetime('now','localtime'))
);

CREATE TABLE IF NOT EXISTS stock_group_def (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  name TEXT COLLATE NOCASE DEFAULT '',
  code TEXT COLLATE NOCASE DEFAULT '',
  tenant_name TEXT COLLATE NOCASE DEFAULT '',
  tenant_ref INTEGER DEFAULT -1,
  src TEXT COLLATE NOCASE DEFAULT 'tally',
  sync_status TEXT COLLATE NOCASE DEFAULT 'scheduled',
  msg TEXT COLLATE NOCASE DEFAULT '',
  crqty REAL DEFAULT 0,
  drqty REAL DEFAULT 0,
  netqty REAL DEFAULT 0,
  crcbal REAL DEFAULT 0,
  drcbal REAL DEFAULT 0,
  netcbal REAL DEFAULT 0,
  oref INTEGER DEFAULT -1,
  remote_id TEXT COLLATE NOCASE DEFAULT '',
  create_date TEXT DEFAULT (datetime('now','localtime')),
  update_date TEXT DEFAULT (datetime('now','localtime'))
);

CREATE TABLE IF NOT EXISTS stock_def (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  name TEXT COLLATE NOCASE DEFAULT '',
  code TEXT COLLATE NOCASE DEFAULT '',
  parent_name TEXT COLLATE NOCASE DEFAULT '',
  parent_code TEXT COLLATE NOCASE DEFAULT '',
  tenant_name TEXT COLLATE NOCASE DEFAULT '',
  tenant_ref INTEGER DEFAULT -1,
  src TEXT COLLATE NOCASE DEFAULT 'tally',
  sync_status TEXT COLLATE NOCASE DEFAULT 'scheduled',
  msg TEXT COLLATE NOCASE DEFAULT '',
  crqty REAL DEFAULT 0,
  drqty REAL DEFAULT 0,
  netqty REAL DEFAULT 0,
  crcbal REAL DEFAULT 0,
  drcbal REAL DEFAULT 0,
  netcbal REAL DEFAULT 0,
  clrate REAL DEFAULT 0,
  purchase_rate REAL DEFAULT 0,
  sale_rate REAL DEFAULT 0,
  mrp REAL DEFAULT 0,
  rate REAL DEFAULT 0,
  gst_percent REAL DEFAULT 0,
  gst_hsn TEXT COLLATE NOCASE DEFAULT '',
  ga_date TEXT COLLATE NOCASE DEFAULT '',
  unit TEXT COLLATE NOCASE DEFAULT '',
  oref INTEGER DEFAULT -1,
  remote_id TEXT COLLATE NOCASE DEFAULT '',
  create_date TEXT DEFAULT (datetime('now','localtime')),
  update_date TEXT DEFAULT (datetime('now','localtime'))
);

CREATE TABLE IF NOT EXISTS unit_def (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  name TEXT COLLATE NOCASE DEFAULT '',
  code TEXT COLLATE NOCASE DEFAULT '',
  tenant_name TEXT COLLATE NOCASE DEFAULT '',
  tenant_ref INTEGER DEFAULT -1,
  src TEXT COLLATE NOCASE DEFAULT 'tally',
  sync_status TEXT COLLATE NOCASE DEFAULT 'scheduled',
  msg TEXT COLLATE NOCASE DEFAULT '',
  oref INTEGER DEFAULT -1,
  create_date TEXT DEFAULT (datetime('now','localtime'))
);

CREATE TABLE IF NOT EXISTS godown_def (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  name TEXT COLLATE NOCASE DEFAULT '',
  code TEXT COLLATE NOCASE DEFAULT '',
  tenant_name TEXT COLLATE NOCASE DEFAULT '',
  tenant_ref INTEGER DEFAULT -1,
  src TEXT COLLATE NOCASE DEFAULT 'tally',
  sync_status TEXT COLLATE NOCASE DEFAULT 'scheduled',
  msg TEXT COLLATE NOCASE DEFAULT '',
  clqty REAL DEFAULT 0,
  clrate REAL DEFAULT 0,
  clamt REAL DEFAULT 0,
  affinity TEXT COLLATE NOCASE DEFAULT '',
  oref INTEGER DEFAULT -1,
  remote_id TEXT COLLATE NOCASE DEFAULT '',
  create_date TEXT DEFAULT (datetime('now','localtime')),
  update_date TEXT DEFAULT (datetime('now','localtime'))
);

CREATE TABLE IF NOT EXISTS godown_stock_def (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  name TEXT COLLATE NOCASE DEFAULT '',
  code TEXT COLLATE NOCASE DEFAULT '',
  gname TEXT COLLATE NOCASE DEFAULT '',
  gcode TEXT COLLATE NOCASE DEFAULT '',
  gdid INTEGER DEFAULT -1,
  tenant_name TEXT COLLATE NOCASE DEFAULT '',
  tenant_ref INTEGER DEFAULT -1,
  src TEXT COLLATE NOCASE DEFAULT 'tally',
  sync_status TEXT COLLATE NOCASE DEFAULT 'scheduled',
  msg TEXT COLLATE NOCASE DEFAULT '',
  clqty REAL DEFAULT 0,
  clrate REAL DEFAULT 0,
  clamt REAL DEFAULT 0,
  oref INTEGER DEFAULT -1,
  create_date TEXT DEFAULT (datetime('now','localtime')),
  update_date TEXT DEFAULT (datetime('now','localtime'))
);

CREATE TABLE IF NOT EXISTS transaction_type (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  name TEXT COLLATE NOCASE DEFAULT '',
  tenant_name TEXT COLLATE NOCASE DEFAULT '',
  tenant_ref INTEGER DEFAULT -1
);

CREATE TABLE IF NOT EXISTS voucher_type (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  name TEXT COLLATE NOCASE DEFAULT '',
  parent_name TEXT COLLATE NOCASE DEFAULT '',
  nature TEXT COLLATE NOCASE DEFAULT 'NEUTRAL',
  numbering_method TEXT COLLATE NOCASE DEFAULT '',
  prefix TEXT COLLATE NOCASE DEFAULT '',
  suffix TEXT COLLATE NOCASE DEFAULT '',
  is_custom INTEGER DEFAULT 0,
  is_active INTEGER DEFAULT 1,
  tenant_name TEXT COLLATE NOCASE DEFAULT '',
  tenant_type TEXT COLLATE NOCASE DEFAULT '',
  tenant_ref INTEGER DEFAULT -1
);

CREATE TABLE IF NOT EXISTS transaction_def (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  num TEXT COLLATE NOCASE DEFAULT '',
  vnum TEXT COLLATE NOCASE DEFAULT '',
  remote_id TEXT COLLATE NOCASE DEFAULT '',
  ledger_name TEXT COLLATE NOCASE DEFAULT '',
  alloc_ledger_name TEXT COLLATE NOCASE DEFAULT '',
  type TEXT COLLATE NOCASE DEFAULT '',
  status TEXT COLLATE NOCASE DEFAULT '',
  amt REAL DEFAULT 0,
  namt REAL DEFAULT 0,
  base_amt REAL DEFAULT 0,
  tax_amt REAL DEFAULT 0,
  purchase_amt REAL DEFAULT 0,
  profit_amt REAL DEFAULT 0,
  lcnt INTEGER DEFAULT 0,
  scnt INTEGER DEFAULT 0,
  date_txt TEXT COLLATE NOCASE DEFAULT '',
  date_stamp INTEGER DEFAULT 0,
  month INTEGER DEFAULT 0,
  year INTEGER DEFAULT 0,
  tenant_name TEXT COLLATE NOCASE DEFAULT '',
  tenant_ref INTEGER DEFAULT -1,
  tenant_type TEXT COLLATE NOCASE DEFAULT '',
  sync_status TEXT COLLATE NOCASE DEFAULT 'scheduled',
  msg TEXT COLLATE NOCASE DEFAULT '',
  narration BLOB,
  src TEXT COLLATE NOCASE DEFAULT '',
  oref INTEGER DEFAULT -1,
  wfstatus TEXT COLLATE NOCASE DEFAULT '',
  currency TEXT COLLATE NOCASE DEFAULT '',
  create_date TEXT DEFAULT (datetime('now','localtime')),
  update_date TEXT DEFAULT (datetime('now','localtime'))
);

CREATE TABLE IF NOT EXISTS transaction_ledger (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  trans_ref INTEGER,
  tnum TEXT COLLATE NOCASE DEFAULT '',
  ttype TEXT COLLATE NOCASE DEFAULT '',
  tdate_txt TEXT COLLATE NOCASE DEFAULT '',
  tdate_stamp INTEGER DEFAULT 0,
  entered_by TEXT COLLATE NOCASE DEFAULT '',
  tstatus TEXT COLLATE NOCASE DEFAULT '',
  name TEXT COLLATE NOCASE DEFAULT '',
  code TEXT COLLATE NOCASE DEFAULT '',
  parent_name TEXT COLLATE NOCASE DEFAULT '',
  parent_code TEXT COLLATE NOCASE DEFAULT '',
  amt REAL DEFAULT 0,
  namt REAL DEFAULT 0,
  base_amt REAL DEFAULT 0,
  tax_amt REAL DEFAULT 0,
  purchase_amt REAL DEFAULT 0,
  profit_amt REAL DEFAULT 0,
  state TEXT COLLATE NOCASE DEFAULT '',
  pincode TEXT COLLATE NOCASE DEFAULT '',
  country TEXT COLLATE NOCASE DEFAULT '',
  bank_name TEXT COLLATE NOCASE DEFAULT '',
  bank_ifsc TEXT COLLATE NOCASE DEFAULT '',
  bank_branch_name TEXT COLLATE NOCASE DEFAULT '',
  tenant_name TEXT COLLATE NOCASE DEFAULT '',
  tenant_ref INTEGER DEFAULT -1,
  currency TEXT COLLATE NOCASE DEFAULT ''
);

CREATE TABLE IF NOT EXISTS transaction_item (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  trans_ref INTEGER,
  tnum TEXT COLLATE NOCASE DEFAULT '',
  ttype TEXT COLLATE NOCASE DEFAULT '',
  tdate_txt TEXT COLLATE NOCASE DEFAULT '',
  tdate_stamp INTEGER DEFAULT 0,
  entered_by TEXT COLLATE NOCASE DEFAULT '',
  tstatus TEXT COLLATE NOCASE DEFAULT '',
  name TEXT COLLATE NOCASE DEFAULT '',
  code TEXT COLLATE NOCASE DEFAULT '',
  parent_name TEXT COLLATE NOCASE DEFAULT '',
  parent_code TEXT COLLATE NOCASE DEFAULT '',
  sku TEXT COLLATE NOCASE DEFAULT '',
  ean TEXT COLLATE NOCASE DEFAULT '',
  rate REAL DEFAULT 0,
  base_rate REAL DEFAULT 0,
  mrp REAL DEFAULT 0,
  purchase_rate REAL DEFAULT 0,
  unit TEXT COLLATE NOCASE DEFAULT '',
  qty REAL DEFAULT 0,
  amt REAL DEFAULT 0,
  disc_percent REAL DEFAULT 0,
  disc_type TEXT COLLATE NOCASE DEFAULT '',
  disc_amt REAL DEFAULT 0,
  disc_value REAL DEFAULT 0,
  namt REAL DEFAULT 0,
  base_amt REAL DEFAULT 0,
  tax_amt REAL DEFAULT 0,
  purchase_amt REAL DEFAULT 0,
  profit_amt REAL DEFAULT 0,
  gst_applicable TEXT COLLATE NOCASE DEFAULT '',
  tax REAL DEFAULT 0,
  hsn TEXT COLLATE NOCASE DEFAULT '',
  item_form TEXT COLLATE NOCASE DEFAULT '',
  media_type TEXT COLLATE NOCASE DEFAULT '',
  media_url BLOB,
  description BLOB,
  ledger_name TEXT COLLATE NOCASE DEFAULT '',
  ledger_code TEXT COLLATE NOCASE DEFAULT '',
  ledger_parent_name TEXT COLLATE NOCASE DEFAULT '',
  ledger_parent_code TEXT COLLATE NOCASE DEFAULT '',
  ledger_gst_reg_type TEXT COLLATE NOCASE DEFAULT '',
  ledger_state TEXT COLLATE NOCASE DEFAULT '',
  ledger_pincode TEXT COLLATE NOCASE DEFAULT '',
  ledger_country TEXT COLLATE NOCASE DEFAULT '',
  gname TEXT COLLATE NOCASE DEFAULT '',
  gflow TEXT COLLATE NOCASE DEFAULT '',
  tenant_name TEXT COLLATE NOCASE DEFAULT '',
  tenant_ref INTEGER DEFAULT -1,
  mfg_date TEXT COLLATE NOCASE DEFAULT '',
  exp_date TEXT COLLATE NOCASE DEFAULT '',
  batch_no TEXT COLLATE NOCASE DEFAULT '',
  attachments BLOB,
  currency TEXT COLLATE NOCASE DEFAULT ''
);

CREATE TABLE IF NOT EXISTS transaction_attribute (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  trans_ref INTEGER,
  attr_name TEXT COLLATE NOCASE DEFAULT '',
  attr_value BLOB,
  attr_category TEXT COLLATE NOCASE DEFAULT ''
);

CREATE TABLE IF NOT EXISTS voucher_guid_map (
  tenant_name TEXT COLLATE NOCASE DEFAULT '',
  remote_id TEXT COLLATE NOCASE DEFAULT '',
  guid TEXT COLLATE NOCASE DEFAULT ''
);

CREATE TABLE IF NOT EXISTS voucher_count_snapshot (
  company_name TEXT COLLATE NOCASE DEFAULT '',
  snapshot_date TEXT COLLATE NOCASE DEFAULT '',
  level TEXT COLLATE NOCASE DEFAULT '',
  month_key TEXT COLLATE NOCASE DEFAULT '',
  voucher_date TEXT COLLATE NOCASE DEFAULT '',
  voucher_type TEXT COLLATE NOCASE DEFAULT '',
  vch_count INTEGER DEFAULT 0,
  total_amount REAL DEFAULT 0,
  alter_sum INTEGER DEFAULT 0,
  ids_hash TEXT DEFAULT ''
);

CREATE TABLE IF NOT EXISTS voucher_reconcile (
  tenant_name TEXT COLLATE NOCASE DEFAULT '',
  k TEXT COLLATE NOCASE DEFAULT '',
  v TEXT DEFAULT '',
  PRIMARY KEY (tenant_name, k)
);

CREATE INDEX IF NOT EXISTS transaction_def_remote_id ON transaction_def (remote_id);
CREATE INDEX IF NOT EXISTS transaction_ledger_trans_ref ON transaction_ledger (trans_ref);
CREATE INDEX IF NOT EXISTS transaction_item_trans_ref ON transaction_item (trans_ref);
CREATE INDEX IF NOT EXISTS transaction_attribute_trans_ref ON transaction_attribute (trans_ref);
