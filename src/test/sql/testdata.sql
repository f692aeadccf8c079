-- The tables and accounts that the tests use; load after src/main/sql/cistern.sql.
create table if not exists xwalk.junction (junction_key int, neighborhood_id_digest varchar(64));
insert into xwalk.junction select 1, 'abc' from dual where not exists (select * from xwalk.junction);
create table if not exists xwalk.database_lookup (database_key int, database_name varchar(64));
create table if not exists xwalk.atlas (neighborhood_id varchar(64));
create table if not exists xwalk.lifejacket (creation_date date);

create user if not exists 'user_two'@'localhost' identified by '<password>';
create user if not exists 'user_three'@'localhost' identified by '<password>';
create user if not exists 'xwalk'@'localhost' identified by 'YOUR_PASSWORD';
grant select, insert, delete on xwalk.* to 'user_two'@'localhost', 'user_three'@'localhost', 'xwalk'@'localhost';
-- testGetPooledConnections opens the database mysql too
grant select on mysql.time_zone_name to 'user_three'@'localhost';
