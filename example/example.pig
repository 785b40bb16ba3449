-- Runs both functions over example/input.tsv: see README.
REGISTER target/pig-util-1.0-SNAPSHOT.jar;
DEFINE Md5 com.zenvafen.hadoop.pig.util.CoalesceConcatAndMd5();
DEFINE Mark com.zenvafen.hadoop.pig.util.MarkBagTillPosition();

rows = LOAD 'example/input.tsv' AS (key:chararray, name:chararray, n:int);
hashed = FOREACH rows GENERATE key, name, n, Md5(key, name, n);
DUMP hashed;

grouped = GROUP rows BY key;
marked = FOREACH grouped GENERATE group, Mark(2, rows);
DESCRIBE marked;
DUMP marked;
