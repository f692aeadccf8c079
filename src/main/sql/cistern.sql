-- ConnectionPool runs "select count(*) from xwalk.cistern_test_connection" to check a
-- connection that has been idle ten seconds or more, on any database but Oracle.
-- Load this once into that database, and grant select on the table to the pool's users.
create database if not exists xwalk;
create table if not exists xwalk.cistern_test_connection (id int);
