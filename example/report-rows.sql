-- Example report rows of the last two days for example/tests.xml and example/reports.
DELETE FROM campaign_report WHERE campaign_name = 'spring-sale';
INSERT INTO campaign_report (report_date, advertiser_name, campaign_name, adpod_name, recipe_name, impressions, clicks, widget_events) VALUES
  (CURDATE() - INTERVAL 1 DAY, 'acme', 'spring-sale', 'home-banner', 'red',   5000, 160, 40),
  (CURDATE() - INTERVAL 1 DAY, 'acme', 'spring-sale', 'home-banner', 'green', 5000, 100, 35),
  (CURDATE() - INTERVAL 1 DAY, 'acme', 'spring-sale', 'home-banner', 'blue',  5000,  50, 30),
  (CURDATE(),                  'acme', 'spring-sale', 'home-banner', 'red',   5000, 150, 45),
  (CURDATE(),                  'acme', 'spring-sale', 'home-banner', 'green', 5000, 105, 30),
  (CURDATE(),                  'acme', 'spring-sale', 'home-banner', 'blue',  5000,  55, 25);
