-- Sample writing-practice database (made-up sentences), read by DatabaseHelper, PracticeFragment
-- and PracticeActivity. Regenerate src/main/assets/practice.db from the project root with:
--   rm -f src/main/assets/practice.db && python3 -c "import sqlite3; c = sqlite3.connect('src/main/assets/practice.db'); c.executescript(open('src/main/sql/practice.sql', encoding='utf-8').read()); c.close()"
-- test_order runs across all sets, so "SELECT DISTINCT [set] ... ORDER BY test_order" lists the
-- sets in order.
CREATE TABLE sequence ([set] TEXT, qid TEXT, test_order INTEGER);
CREATE TABLE writing_translation (qid TEXT PRIMARY KEY, question TEXT, reference_answer1 TEXT);

INSERT INTO sequence VALUES ('Set 1', 'q01', 1), ('Set 1', 'q02', 2), ('Set 1', 'q03', 3),
                            ('Set 2', 'q04', 4), ('Set 2', 'q05', 5), ('Set 2', 'q06', 6);

INSERT INTO writing_translation VALUES
  ('q01', 'I am Tanaka.', 'わたしは たなかです。'),
  ('q02', 'I am a student.', 'わたしは がくせいです。'),
  ('q03', 'Are you a teacher?', 'あなたは せんせいですか。'),
  ('q04', 'This is a book.', 'これは ほんです。'),
  ('q05', 'That is an umbrella.', 'それは かさです。'),
  ('q06', 'Whose umbrella is it?', 'だれの かさですか。');
