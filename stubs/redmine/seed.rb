# Seeds Debian's Redmine (the real one, run by setup.sh) for the 007_redmine reader: REST API on, a user, a public
# project with issues (category, target version, custom field, a journal note, a private issue, one without a
# description), a public saved query, and a private project that needs a login. Running it again changes nothing. Prints the query URL of the connection file.
Setting.rest_api_enabled = '1'
Setting.login_required = '0'
Redmine::DefaultData::Loader.load('en') unless Tracker.exists?

user = User.find_by_login('reader') || User.new(firstname: 'Rita', lastname: 'Reader', mail: 'reader@example.org')
user.login = 'reader'
user.password = user.password_confirmation = 'reader-pass1'
user.status = User::STATUS_ACTIVE
user.save!

project = Project.find_by_identifier('demo') ||
  Project.create!(name: 'Demo', identifier: 'demo', is_public: true, tracker_ids: Tracker.pluck(:id),
                  enabled_module_names: %w[issue_tracking])
unless Member.exists?(project_id: project.id, user_id: user.id)
  Member.create!(project: project, principal: user, roles: [Role.find_by(name: 'Developer')])
end
secret = Project.find_by_identifier('secret') ||
  Project.create!(name: 'Secret', identifier: 'secret', is_public: false, enabled_module_names: %w[issue_tracking])
unless Member.exists?(project_id: secret.id, user_id: user.id)
  Member.create!(project: secret, principal: user, roles: [Role.find_by(name: 'Developer')])
end
category = IssueCategory.find_or_create_by!(project: project, name: 'Backend')
version = Version.find_or_create_by!(project: project, name: '1.0')
risk = IssueCustomField.find_by(name: 'Risk') ||
  IssueCustomField.create!(name: 'Risk', field_format: 'string', is_for_all: true, visible: true, tracker_ids: Tracker.pluck(:id))

if project.issues.empty?
  tracker = project.trackers.first
  add = lambda do |subject, description, values|
    Issue.create!({ project: project, tracker: tracker, author: user, subject: subject, description: description }.merge(values))
  end
  add.call('Login page', 'Users log in.', category: category, fixed_version: version, due_date: '2026-04-01',
           custom_field_values: { risk.id.to_s => 'High' })
  reset = add.call('Password reset', 'Users reset their password.', custom_field_values: { risk.id.to_s => 'Low' })
  Journal.create!(journalized: reset, user: user, notes: 'Checked with the team.')
  add.call('Private issue', 'Seen by its members only.', is_private: true)
  add.call('Audit trail', nil, {})
end

query = IssueQuery.find_by(name: 'Open demo issues') ||
  IssueQuery.create!(name: 'Open demo issues', project: project, user: user, visibility: Query::VISIBILITY_PUBLIC,
                     filters: { 'status_id' => { operator: 'o', values: [''] } }, sort_criteria: [%w[id asc]])
puts "query=http://127.0.0.1:3000/projects/#{project.identifier}/issues?query_id=#{query.id}"
