-- Stands in for Nexus Repository's content store: the tables of one format, {format} standing for its name.
CREATE TABLE IF NOT EXISTS {format}_component (
  component_id integer PRIMARY KEY,
  repository_id integer NOT NULL,
  namespace varchar NOT NULL,
  name varchar NOT NULL,
  version varchar NOT NULL,
  normalized_version varchar,
  base_version varchar
);
CREATE TABLE IF NOT EXISTS {format}_asset_blob (
  asset_blob_id integer PRIMARY KEY,
  blob_ref varchar NOT NULL,
  blob_created timestamp with time zone NOT NULL
);
CREATE TABLE IF NOT EXISTS {format}_asset (
  asset_id integer PRIMARY KEY,
  repository_id integer NOT NULL,
  path varchar NOT NULL,
  component_id integer REFERENCES {format}_component (component_id),
  asset_blob_id integer REFERENCES {format}_asset_blob (asset_blob_id),
  last_downloaded timestamp with time zone
);
